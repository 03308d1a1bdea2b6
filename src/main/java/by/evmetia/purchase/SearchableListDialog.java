/*
 * Shows a dialog with a list of items passed through newInstance, plus an optional search box that
 * narrows the list through FilterableListAdapter. Selecting a row passes the item and its position
 * in the narrowed list to the ItemSelectedCallback, then dismisses the dialog. The setters only
 * store values that onCreateDialog and setupViews read, so they must be called before the dialog
 * is shown. Only the callback is saved across recreation, as a Serializable in the state bundle;
 * the title, button label and search visibility fall back to their defaults.
 */
package by.evmetia.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchableListDialog extends DialogFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private static final String ITEMS = "items";
    private static final String ITEM_SELECTED = "item";
    private FilterableListAdapter adapter;
    private ListView listView;
    private SearchView searchView;
    private ItemSelectedCallback callback;
    private QueryChangeListener queryListener;
    private String positiveLabel;
    private String title;
    private boolean searchShown = false;
    private DialogInterface.OnClickListener positiveListener;

    /**
     * The list must be Serializable, and setupViews later casts it back to ArrayList, so an
     * ArrayList of Choice satisfies both casts.
     */
    public static SearchableListDialog newInstance(List items) {
        SearchableListDialog dialog = new SearchableListDialog();
        Bundle args = new Bundle();
        args.putSerializable(ITEMS, (Serializable) items);
        dialog.setArguments(args);
        return dialog;
    }

    private void setupViews(View view) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) view.findViewById(R.id.search);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Focus is cleared and the keyboard hidden so that opening the dialog does not raise the
        // soft keyboard.
        searchView.clearFocus();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        // The search box is visible only after setSearchShown(true).
        if (!searchShown) {
            searchView.setVisibility(View.GONE);
        }


        ArrayList items = (ArrayList) getArguments().getSerializable(ITEMS);
        listView = (ListView) view.findViewById(R.id.listItems);
        adapter = new FilterableListAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is within the filtered list, and setCallback must have been called
                // before any tap.
                callback.onItemChosen(adapter.getItem(position), position);
                getDialog().dismiss();
            }
        });
    }

    public void setCallback(ItemSelectedCallback callback) {
        this.callback = callback;
    }

    public void setPositiveLabel(String label) {
        this.positiveLabel = label;
    }

    public void setSearchShown(boolean shown) {
        searchShown = shown;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    /**
     * Returning false lets the SearchView carry out its default close handling.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Restores the callback that onSaveInstanceState stored when the fragment is recreated.
        if (savedInstanceState != null) {
            callback = (ItemSelectedCallback) savedInstanceState.getSerializable(ITEM_SELECTED);
        }
        View view = inflater.inflate(R.layout.searchable_list_dialog, null);
        setupViews(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // Falls back to fixed labels when setPositiveLabel or setDialogTitle was not called.
        builder.setPositiveButton(positiveLabel != null ? positiveLabel : "ЗАКРЫТЬ", positiveListener);
        builder.setTitle(title != null ? title : "Select Item");
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text is passed as null so the adapter shows the full list again.
        if (TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter(null);
        } else {
            adapter.getFilter().filter(newText);
        }

        // Called on every change, right after filtering is started; Filter.filter finishes
        // asynchronously.
        if (queryListener != null) {
            queryListener.onQueryChanged(newText);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Only clears focus. Filtering has already followed each text change, so the dialog stays
        // open.
        searchView.clearFocus();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(ITEM_SELECTED, callback);
        super.onSaveInstanceState(outState);
    }

    /**
     * Extends Serializable so the callback can be stored in the saved-state bundle.
     */
    public interface ItemSelectedCallback<T> extends Serializable {
        void onItemChosen(T item, int position);
    }

    public interface QueryChangeListener {
        void onQueryChanged(String newText);
    }
}
