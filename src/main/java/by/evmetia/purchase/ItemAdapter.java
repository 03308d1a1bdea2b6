/*
 * ArrayAdapter over Choice items that adds lookup of an item's position by its name.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<Choice> {

  public ItemAdapter(Context context, int resource, ArrayList<Choice> items) {
    super(context,resource,items);
  }

  /**
   * Returns the first matching position, or null when none matches, so callers must check before
   * unboxing.
   */
  public Integer indexOfName(String name) {
    for (int i=0;i<this.getCount();i++) {
      if (this.getItem(i).getName().equals(name)) return i;
    }
    return null;
  }

  Choice getEntry(int position){
    return getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    return super.getView(position,convertView,parent);
  }
}
