/*
 * Abstract CursorAdapter base whose filter switch does nothing and whose getView only delegates,
 * so subclasses supply row creation and binding.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class CursorListAdapter extends CursorAdapter {

  public
  CursorListAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);

  }

  public void setFiltered(boolean b) {
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return super.getView(position, convertView, parent);
  }
}
