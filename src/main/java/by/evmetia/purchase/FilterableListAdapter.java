/*
 * Exposes a filtered view of a list of Choice items to a list widget, matching the typed text
 * case-insensitively anywhere in each item's toString. items keeps the full list for filtering,
 * while getItem and getCount read filteredItems. The filter replaces filteredItems with a new list
 * and then calls notifyDataSetChanged. Both fields start as the list passed in.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class FilterableListAdapter extends ArrayAdapter<Choice> implements Filterable {
    private ArrayList<Choice> items;
    /**
     * Replaced by each filter result, so positions given to getItem refer to this list, not to
     * items.
     */
    private ArrayList<Choice> filteredItems;

    FilterableListAdapter(Context context, int textViewResourceId, ArrayList<Choice> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.filteredItems = objects;
    }

    private List<Choice> getAllItems() {
        return items;
    }

    @Override
    public Choice getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        final Filter filter = new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                ArrayList<Choice> filteredItems = new ArrayList();
                List<Choice> allItems = getAllItems();
                int count = 0;

                // An empty query gives back the full list itself rather than a copy.
                if (constraint == null || constraint.length() == 0) {
                    results.values = allItems;
                    count = allItems.size();
                } else {
                    for (Choice item : allItems) {
                        // For example, the query "ab" matches an item shown as "Cable".
                        if (item.toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    }

                    results.values = filteredItems;
                    count = filteredItems.size();
                }

                results.count = count;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                filteredItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };

        return filter;
    }
}
