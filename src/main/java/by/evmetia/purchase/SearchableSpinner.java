/*
 * Spinner that shows a one-item hint adapter until a choice is made, and on each tap opens a
 * SearchableListDialog listing the real adapter's items instead of the normal dropdown. The real
 * adapter is kept in _originalAdapter while the hint adapter is displayed, and the first
 * setSelection swaps it back. The dialog reports the chosen object, which is mapped back to a
 * position in the copied item list.
 */
package by.evmetia.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchableSpinner extends AppCompatSpinner implements View.OnTouchListener,
    SearchableListDialog.ItemSelectedCallback {
  private ArrayAdapter _originalAdapter;
  private boolean _skipNextAdapter;
  private boolean _selectionMade;
  private String _hint;
  private String _title;
  private String _searchHint;
  private boolean _searchable;
  private List _items;
  private HashMap<String, Object> _tags = new HashMap<String, Object>();
  private SearchableListDialog _searchDialog;
  private ArrayAdapter _searchAdapter;
  private Context _context;

  public SearchableSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    _context = context;
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchableSpinner);
    // getIndex returns positions within R.styleable.SearchableSpinner.
    int N = a.getIndexCount();
    for (int i = 0; i < N; ++i) {
      int attr = a.getIndex(i);
      if (attr == R.styleable.SearchableSpinner_spinnerHint) {
        _hint = a.getString(attr);
      }
      if (attr == R.styleable.SearchableSpinner_spinnerPositiveLabel) {
        _searchHint = a.getString(attr);
      }
      if (attr == R.styleable.SearchableSpinner_spinnerTitle) {
        _title = a.getString(attr);
      }
      if (attr == R.styleable.SearchableSpinner_spinnerSearchable) {
        _searchable = a.getBoolean(attr, false);
      }
    }
    a.recycle();
    setupSpinner();
  }

  /**
   * Unwraps ContextWrapper layers until an Activity is found; returns null when none is reached.
   */
  private Activity findActivity(Context context) {
    if (context == null)
      return null;
    else if (context instanceof Activity)
      return (Activity) context;
    else if (context instanceof ContextWrapper)
      return findActivity(((ContextWrapper) context).getBaseContext());
    else
      return null;
  }

  @Override
  public void onItemChosen(Object pickedItem, int positionInList) {
    // indexOf uses equals over the list copied in onTouch; an item not found gives -1.
    int index = _items.indexOf(pickedItem);
    this.setSelection(index);
  }

  public Object getTag(String key, Object defVal) {
    if (_tags.containsKey(key))
      return _tags.get(key);
    return defVal;
  }

  public void setupSpinner() {
    _items = new ArrayList<Object>();
    _searchDialog = SearchableListDialog.newInstance((ArrayList<?>) _items);
    _searchDialog.setPositiveLabel(_searchHint);
    _searchDialog.setCallback(this);
    _searchDialog.setSearchShown(_searchable);
    _searchDialog.setDialogTitle(_title);
    this.setOnTouchListener(this);
    // Any adapter already set during construction becomes the original; with a hint,
    // _skipNextAdapter lets the hint adapter pass through setAdapter without replacing that
    // original.
    _originalAdapter = (ArrayAdapter) this.getAdapter();
    _searchAdapter = new ArrayAdapter<String>(_context,
        android.R.layout.simple_dropdown_item_1line, new String[]{_hint});
    if (!TextUtils.isEmpty(_hint)) {
      _skipNextAdapter = true;
      this.setAdapter(_searchAdapter);
    }
  }

  /**
   * Returns the previous value for the key, or null; these tags are separate from View.setTag.
   */
  public Object setTag(String key, Object data) {
    return _tags.put(key, data);
  }

  @Override
  public Object getSelectedItem() {
    // With a hint and no selection yet, nothing counts as selected even though the hint row is
    // showing; getSelectedItemPos gives -1 in the same case.
    if (!TextUtils.isEmpty(_hint)) {
      if (!_selectionMade) {
        return null;
      }
    }
    return super.getSelectedItem();
  }

  public int getSelectedItemPos() {
    if (!TextUtils.isEmpty(_hint)) {
      if (!_selectionMade) {
        return -1;
      }
    }
    return super.getSelectedItemPosition();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Opens the dialog on release only, after recopying the original items; returning true
    // consumes every touch, so the built-in dropdown never opens.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (_originalAdapter != null) {
        _items.clear();
        for (int i = 0; i < _originalAdapter.getCount(); i++) {
          _items.add(_originalAdapter.getItem(i));
        }
        _searchDialog.show(findActivity(_context).getFragmentManager(), "TAG");
      }
    }
    return true;
  }

  @Override
  public void setAdapter(SpinnerAdapter adapter) {
    // A null adapter also clears the selection state, so the hint returns with the next adapter.
    if (adapter == null) {
      _selectionMade = false;
      _originalAdapter = null;
      super.setAdapter(null);
    } else {
      if (!_skipNextAdapter) {
        _originalAdapter = (ArrayAdapter) adapter;
        // Until a selection exists, a hint keeps the hint adapter on screen while the given one is
        // stored.
        if (!TextUtils.isEmpty(_hint) && !_selectionMade) {
          adapter = _searchAdapter;
        }
      } else {
        _skipNextAdapter = false;
      }
      super.setAdapter(adapter);
    }
  }

  public void setSearchable(boolean searchable) {
    _searchDialog.setSearchShown(searchable);
  }

  @Override
  public void setSelection(int position) {
    // The flag is set before setAdapter so the original adapter is shown rather than swapped back
    // for the hint.
    if (!_selectionMade) {
      _selectionMade = true;
      setAdapter(_originalAdapter);
    }
    super.setSelection(position);
  }

  public void setTitle(String title) {
    _searchDialog.setDialogTitle(title);
  }
}
