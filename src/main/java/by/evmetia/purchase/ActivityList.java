/*
 * Base screen for list views that wires a ListView, its empty-text view, the multi-choice
 * callbacks, item clicks, long clicks and a search action to overridable hook methods. Subclasses
 * override the hooks, and the defaults set what happens otherwise: a chosen action item finishes
 * the action mode, long clicks are not consumed, and search text is accepted. Search typing is
 * debounced through a Handler, so onSearchTextChanged runs once input pauses, while a cleared
 * field is reported at once. A scroll_index panel is hidden on create and can be switched with
 * setIndexVisible.
 */
package by.evmetia.purchase;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class ActivityList extends ActivityBase {
	
	/**
	 * Assigned in onCreate; getListView returns null before then.
	 */
	private ListView listView;
    public SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * The latest search text; the delayed runnable reads it when it fires, so it uses the newest
     * text rather than the text at posting time.
     */
    private String queryText="";
    /**
     * Created in onCreate on the main thread and used only to delay and cancel search callbacks.
     */
    private Handler handler;
    private boolean indexVisible=false;
	
	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Its result is returned from onActionItemClicked, and true also finishes the action mode, so
	 * by default selection ends after any action.
	 */
	public boolean handleMultiChoiceAction(ActionMode aMode, MenuItem aItem) {
		return true;
	}

	/**
	 * Returning true lets the action mode start; returning false cancels it.
	 */
	public boolean createMultiChoiceMenu(ActionMode aMode, Menu aMenu) {
		return true;
	}
    
	/**
	 * Returning false leaves the long press unconsumed, so the list's default long-press handling
	 * continues.
	 */
	public boolean handleItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
    
	/**
	 * False tells the framework the action menu was not changed and needs no refresh.
	 */
	public boolean prepareMultiChoiceMenu(ActionMode aMode, Menu aMenu) {
		return false;
	}
	
	/**
	 * Called by the list's click listener set in onCreate; does nothing unless a subclass
	 * overrides it.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Receives the debounced query, or an empty string as soon as the field is cleared.
     */
    public boolean onSearchTextChanged(String newText) {
        return true;
    }

    /**
     * Its result is what onQueryTextSubmit returns; true marks the submit as handled, so the
     * search view skips its default search action.
     */
    public boolean onSearchSubmitted(String query) {
        return true;
    }

    /**
     * Re-queries the list; every list screen overrides it and calls through super.
     */
    public void refreshList(Integer selectedPosition) {
    }

    /**
     * Does nothing until onCreateOptionsMenu has found the search item.
     */
    public void collapseSearchView(Integer aValue) {
        if (searchMenuItem != null)
            searchMenuItem.collapseActionView();
    }
	
    /**
     * Stores the flag and shows or removes the scroll_index panel; GONE also frees the space it
     * took.
     */
    public void setIndexVisible(boolean value) {
		indexVisible=value;
		ScrollView scrollIndex=(ScrollView) findViewById(R.id.scroll_index);
		scrollIndex.setVisibility(indexVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result=true;
        // No ids are handled here, so every item is passed to the superclass.
        switch (item.getItemId()) {
        default:
            result=super.onContextItemSelected(item);
            break;
        }
        return result;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base onCreate, as in the other screens here, so the base
        // class runs with it already set.
        setContentView(R.layout.activity_list);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("ActivityList");
		setIndexVisible(false);
		handler = new Handler();
        listView =  (ListView) findViewById(R.id.listView);
        TextView emptyText = (TextView)findViewById(android.R.id.empty);
        // The list shows this view by itself whenever its adapter has no rows.
        listView.setEmptyView(emptyText);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			
			@Override
			public boolean onActionItemClicked(ActionMode aMode, MenuItem aItem) {
				boolean result = handleMultiChoiceAction(aMode, aItem);
				if (result)
					aMode.finish();
				return result;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode aMode, Menu aMenu) {
				return createMultiChoiceMenu(aMode, aMenu);
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				switch (listView.getChoiceMode()) {
				// When the choice mode equals 4 and more than one row is checked, the first
				// checked row other than the one just changed is unchecked and the method returns,
				// so at most one row is cleared per call.
				case 4:
					// Снимем флаг "Выбран" с остальных
	                if (listView.getCheckedItemCount() > 1) {
	                	SparseBooleanArray selected=listView.getCheckedItemPositions();
	                	for (int i=0; i < listView.getAdapter().getCount(); i++)
	                		if (selected.get(i) && !(position == i)) {
	                			listView.setItemChecked(i, false);
	                			return;
	                		}
	                }
					break;
				// In modal multi-select the title shows the checked count, for example 3 for three
				// rows; at zero the title is left as it was.
				case AbsListView.CHOICE_MODE_MULTIPLE_MODAL:
					if (listView.getCheckedItemCount() > 0)
			        	mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
					break;
				}
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return prepareMultiChoiceMenu(mode, menu);
			}
		});
        // Item clicks and long clicks are forwarded to the hook methods above.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityList.this.onItemClick(parent, view, position, id);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return handleItemLongClick(parent, view, position, id);
			}
		});
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// If the menu has no search item, the search setup is skipped and searchMenuItem stays
		// null, so collapseSearchView then does nothing.
		searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem == null)
            return true;

        searchView = (SearchView) searchMenuItem.getActionView();
        
        // Searchable info is applied only when the search service is available.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setIconifiedByDefault(true);
        // Integer.MAX_VALUE removes the width cap so the expanded field can fill the action bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        // The text colour is set on the inner edit field found through search_src_text.
        searchEditText.setTextColor(Color.WHITE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(final String newText) {
                queryText = newText;
                // Each change cancels any pending delayed search, so only text followed by a 600
                // ms pause reaches onSearchTextChanged; typing abc quickly posts and cancels
                // twice, then fires once with abc.
                handler.removeCallbacksAndMessages(null);
                if (newText.isEmpty()) {
                    onSearchTextChanged("");
                    return true;
                } else {
                    // Поиск запускается после паузы во вводе
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onSearchTextChanged(queryText);
                        }
                    }, 600);
                    return true;
                }
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return onSearchSubmitted(query);
            }

        });
        return true;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        switch (item.getItemId()) {
        default:
            result=super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

}
