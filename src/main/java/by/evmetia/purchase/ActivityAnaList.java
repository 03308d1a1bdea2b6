/*
 * Lists the ana rows whose code starts with the "van" extra, ordered by name, each showing its
 * name, its code and up to three extra lines. Search text narrows the list to names that contain
 * it. A checked row can be edited in ActivityAna or deleted after a confirmation, and the add item
 * opens ActivityAna for a new row under the same prefix. The full-list adapter is rebuilt on every
 * resume, so changes made in ActivityAna show when the user returns.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActivityAnaList extends ActivityList
{
	private SQLiteDatabase db;

	private String vanCode;
	/**
	 * Adapter over the unfiltered query; search results use separate adapters whose cursors are
	 * closed when they are replaced.
	 */
	private AnaAdapter adapter;

	private class AnaAdapter extends CursorAdapter
	{
		public AnaAdapter (Context context, Cursor c, int flags)
		{
			super(context, c, flags);
		}

		/**
		 * Reads fld1, fld2 and fld3 in order, skips empty ones and joins the rest with <br> as
		 * HTML; fld1 "a", empty fld2 and fld3 "c" give "a<br>c". With all three empty, the extra
		 * line is set to GONE and takes no room.
		 */
		@Override
		public void bindView (View view, Context context, Cursor cur)
		{
			SQLiteCursor cursor = (SQLiteCursor)cur;

			TextView label = (TextView) view.findViewById(R.id.naim);
			label.setText(cursor.getString("naim", ""));
			label = (TextView) view.findViewById(R.id.kod);
			label.setText(cursor.getString("ana", ""));

			List<String> lines = new ArrayList<>();
			for (int i = 1; i <= 3; i++)
			{
				String fldInfo = cursor.getString(String.format("fld%d", i), "");
				if (!fldInfo.isEmpty())
					lines.add(fldInfo);
			}

			label = (TextView) view.findViewById(R.id.extInfo);
			String extendedInfo = TextUtils.join("<br>", lines);
			if (!TextUtils.isEmpty(extendedInfo))
			{
				label.setText(DialogUtils.fromHtml(extendedInfo));
				label.setVisibility(View.VISIBLE);
			}
			else
				label.setVisibility(View.GONE);
		}

		@Override
		public View newView (Context context, Cursor cursor, ViewGroup parent)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.row_list_item, parent, false);
			bindView(view, context, cursor);
			return view;
		}
	}

	/**
	 * Matches codes that start with vanCode in any case: vanCode "AB" binds "ab" against the
	 * pattern ab%. A non-empty filter is appended as a further SQL condition joined by and.
	 */
	private SQLiteCursor queryAnalysis (String filter)
	{
		String predicate = "_lower(ana) like ? || '%'";
		if (!TextUtils.isEmpty(filter))
			predicate += " and " + filter;
		return db.query("ana", null, predicate, new String[] { vanCode.toLowerCase() }, null, null, "naim");
	}

	@Override
	public boolean handleMultiChoiceAction (ActionMode actionMode, MenuItem item)
	{
		// Unchecked rows stay in the array as false, so the first position that is still checked is acted on.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		// A search while rows are checked clears them, and then there is nothing to act on.
		int index = checked.indexOfValue(true);
		if (index == -1)
			return super.handleMultiChoiceAction(actionMode, item);
		int pos = checked.keyAt(index);
		SQLiteCursor cursor = (SQLiteCursor)getListView().getAdapter().getItem(pos);

		// Final so the confirmation listener can still use the id when yes is pressed later.
		final long anaId = cursor.getLong("_id");
		String itemName = cursor.getString("naim", "");

		switch (item.getItemId())
		{
			case R.id.action_edit:
				Intent intent = new Intent(this, ActivityAna.class);
				intent.putExtra("id", anaId);
				startActivity(intent);
				break;
			case R.id.action_delete:
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(itemName);
				builder.setMessage(getResources().getString(R.string.delete_confirmation));
				builder.setNegativeButton(R.string.no, null);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick (DialogInterface dialog, int button)
					{
						// After the delete, refreshList requeries the full list and closes the
						// previous adapter's cursor.
						db.delete("ana", "_id=?", new String[] { String.valueOf(anaId) });
						refreshList(null);
						((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
					}
				});
				builder.create().show();
				break;
		}
		return super.handleMultiChoiceAction(actionMode, item);
	}

	@Override
	public boolean createMultiChoiceMenu (ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.edit, menu);
		mode.getMenuInflater().inflate(R.menu.delete, menu);
		return super.createMultiChoiceMenu(mode, menu);
	}

	@Override
	public boolean prepareMultiChoiceMenu (ActionMode mode, Menu menu)
	{
		return super.prepareMultiChoiceMenu(mode, menu);
	}

	@Override
	public boolean onSearchTextChanged (String text)
	{
		AnaAdapter searchedAdapter;
		android.widget.ListView listView;
		if (text != null && !text.isEmpty())
		{
			// Single quotes are doubled so the text stays inside the SQL literal, and %% yields
			// one %; "O'K" gives _lower(naim) like '%o''k%'.
			String additionalFilter = String.format("_lower(naim) like '%%%s%%'", text.toLowerCase().replace("'", "''"));
			SQLiteCursor cursor = queryAnalysis(additionalFilter);
			searchedAdapter = new AnaAdapter(this, cursor, 0);
			listView = getListView();
		}
		else
		{
			listView = getListView();
			// Empty text restores the full-list adapter without querying again.
			searchedAdapter = adapter;
		}
		// A search result that is replaced closes its cursor.
		if (listView.getAdapter() != null && listView.getAdapter() != adapter)
			((AnaAdapter) listView.getAdapter()).getCursor().close();
		listView.setAdapter(searchedAdapter);
		return super.onSearchTextChanged(text);
	}

	@Override
	public void refreshList (Integer selectedPosition)
	{
		// The position argument is not used; null is passed on instead.
		super.refreshList(null);

		SQLiteCursor cursor = queryAnalysis(null);
		if (adapter != null)
			adapter.getCursor().close();
		adapter = new AnaAdapter(this, cursor, 0);
		getListView().setAdapter(adapter);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Аналитика");

		Intent intent = getIntent();
		vanCode = intent.getStringExtra("van");

		db = PurchaseDatabase.getOrCreateInstance(this).getDatabase();
		getListView().setChoiceMode(4);

		// Replaces the title set above with the name looked up for vanCode.
		getSupportActionBar().setTitle(PurchaseDatabase.getOrCreateInstance(this).getVanName(vanCode, "naim"));
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
		getMenuInflater().inflate(R.menu.add, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_add)
		{
			Intent intent = new Intent(this, ActivityAna.class);
			// The prefix lets ActivityAna prefill the code field of the new row.
			intent.putExtra("van", vanCode);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
		// This is also the first load, since onCreate does not query the list.
		refreshList(null);
	}
}
