/*
 * Touch listener that reacts when a press lands on one compound drawable of a TextView, widened by
 * a slop margin in pixels; subclasses decide the hit area and the action taken.
 */
package by.evmetia.purchase;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class DrawableTouchListener implements View.OnTouchListener {

  public abstract boolean isTouchInside(int x, int y, View v, Rect bounds, int slop);

  private final int slop;
  private Drawable drawable = null;
  public abstract boolean onDrawableTouched();

  public DrawableTouchListener(TextView textView, int drawableIndex) {
    this(textView, drawableIndex, 10);
  }

  public DrawableTouchListener(TextView textView, int drawableIndex, int slop) {
    this.slop = slop;
    // Compound drawables come in left, top, right, bottom order, so index 0 is the left one;
    // without a four-slot array the drawable stays null and touches are ignored.
    Drawable[] drawables = textView.getCompoundDrawables();
    if (drawables != null && drawables.length == 4)
      drawable = drawables[drawableIndex];
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only the down event is tested; other events return false so the view still handles them.
    if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
      int x = (int) event.getX();
      int y = (int) event.getY();
      Rect bounds = drawable.getBounds();
      if (isTouchInside(x, y, v, bounds, slop))
        return onDrawableTouched();
    }
    return false;
  }

  public static abstract class LeftDrawableTouchListener extends DrawableTouchListener {

    public LeftDrawableTouchListener(TextView textView) {
      super(textView, 0);
    }

    @Override
    public boolean isTouchInside(int x, int y, View v, Rect bounds, int slop) {
      // With left padding 8, drawable width 24 and slop 10, x from -2 to 42 counts as a hit,
      // across the padded height.
      return x >= v.getPaddingLeft() - slop
          && x <= v.getPaddingLeft() + bounds.width() + slop
          && y >= v.getPaddingTop() - slop
          && y <= (v.getHeight() - v.getPaddingBottom()) + slop;
    }
  }

}
