/*
 * Shows the assortment rows of one supplier, chosen in a searchable spinner, with each row's goods
 * name, barcode, price and quantity. The spinner is filled only when the postVan setting is not
 * empty. It lists the suppliers that occur in assort, named from ana. Picking one stores its code
 * in postCode and reloads the list. Search text narrows the current supplier's rows by barcode or
 * name.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActivityAssortment extends ActivityList
{
	private SQLiteDatabase db;
	private SearchableSpinner spinner;
	private ItemAdapter entryAdapter;
	private AssortAdapter assortAdapter;

	/**
	 * Code of the selected supplier, compared with assort.post; null until the spinner reports a
	 * selection.
	 */
	String postCode = null;

	private class AssortAdapter extends CursorAdapter
	{
		public AssortAdapter (Context context, Cursor c, int flags)
		{
			super(context, c, flags);
		}

		@Override
		public void bindView (View view, Context context, Cursor cur)
		{
			SQLiteCursor cursor = (SQLiteCursor)cur;

			// Both values are shown with three decimal places through FileUtils.formatDecimal.
			double price = cursor.getDouble("price");
			double quant = cursor.getDouble("quant");

			TextView label = (TextView) view.findViewById(R.id.naim);
			label.setText(cursor.getString("naim", "Не найден"));
			label = (TextView) view.findViewById(R.id.barcode);
			label.setText(cursor.getString("barcode", ""));
			label = (TextView) view.findViewById(R.id.price);
			label.setText(FileUtils.formatDecimal(price, 3));
			label = (TextView) view.findViewById(R.id.quant);
			label.setText(FileUtils.formatDecimal(quant, 3));
		}

		@Override
		public View newView (Context context, Cursor cursor, ViewGroup parent)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.row_assortment_item, parent, false);
			bindView(view, context, cursor);
			return view;
		}
	}

	/**
	 * Returns null when no supplier is selected and when the query fails; a failure is shown as a
	 * toast. The left join keeps assortment rows whose barcode has no goods row, and their name
	 * column is null.
	 */
	private SQLiteCursor queryAssortment (String filter)
	{
		if (postCode == null)
			return null;

		String sql = "select assort.*, goods.naim from assort " +
				"left join goods on assort.barcode=goods.barcode " +
				"where assort.post=?";
		if (!TextUtils.isEmpty(filter))
			sql += " and " + filter;

		try
		{
			SQLiteCursor cursor = db.rawQuery(sql, new String[] { postCode });
			return cursor;
		}
		catch (SQLException ex)
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
			return null;
		}
	}

	@Override
	public boolean createMultiChoiceMenu (ActionMode mode, Menu menu)
	{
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
		AssortAdapter searchedAdapter;
		android.widget.ListView listView;
		if (text != null && !text.isEmpty())
		{
			// Barcode and name are concatenated, so the text can match either. ifnull turns a
			// missing name into an empty string so the concatenation is not null. Quotes are
			// doubled to stay inside the literal.
			SQLiteCursor cursor = queryAssortment(String.format("_lower(assort.barcode || ifnull(goods.naim,'')) like '%%%s%%'", text.toLowerCase().replace("'", "''")));
			searchedAdapter = new AssortAdapter(this, cursor, 0);
			listView = getListView();
		}
		else
		{
			listView = getListView();
			searchedAdapter = assortAdapter;
		}
		listView.setAdapter(searchedAdapter);
		return super.onSearchTextChanged(text);
	}

	@Override
	public void refreshList (Integer selectedPosition)
	{
		super.refreshList(null);

		// The query and adapter swap run as a later message on this Handler's queue, after the
		// current callback returns. A null cursor sets a null adapter, which empties the list.
		new Handler().post(new Runnable()
		{
			@Override
			public void run ()
			{
				Cursor cursor = queryAssortment(null);
				AssortAdapter listAdapter = null;
				android.widget.ListView listView;
				if (cursor != null)
				{
					assortAdapter = new AssortAdapter(ActivityAssortment.this, cursor, 0);
					listView = getListView();
					listAdapter = assortAdapter;
				}
				else
					listView = getListView();
				listView.setAdapter(listAdapter);
			}
		});
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_assortment));
		db = PurchaseDatabase.getOrCreateInstance(this).getDatabase();

		findViewById(R.id.divider).setVisibility(View.VISIBLE);
		// Header
		((TextView)findViewById(R.id.label1Header)).setText("Поставщик");
		((TextView)findViewById(R.id.label1Header)).setVisibility(View.VISIBLE);
		spinner = (SearchableSpinner) findViewById(R.id.spinner1);
		spinner.setVisibility(View.VISIBLE);
		spinner.setTitle("Поставщик");
		spinner.setSearchable(true);

		AppSettings settings = AppSettings.getInstanceOrNull();
		if (!TextUtils.isEmpty(settings.postVan))
		{
			// Takes each distinct supplier code in assort that has a matching ana row, ordered by
			// name; each becomes a Choice of name and code.
			String sql = String.format("select ana.ana, ana.naim from " +
					"(select distinct assort.post from assort) a " +
					"join ana on a.post = ana.ana order by ana.naim");
			Cursor cursor = db.rawQuery(sql, null);
			ArrayList<Choice> list = new ArrayList<>();
			if (cursor != null)
				if (cursor.moveToFirst())
					do
					{
						String name = cursor.getString(cursor.getColumnIndex("naim"));
						String code = cursor.getString(cursor.getColumnIndex("ana"));
						list.add(new Choice(name, code));
					} while (cursor.moveToNext());
			cursor.close();
			entryAdapter = new ItemAdapter(this, android.R.layout.simple_list_item_1, list);
			spinner.setAdapter(entryAdapter);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected (AdapterView<?> adapterView, View view, int position, long l)
			{
				// Uses the spinner's own selected position rather than the position argument;
				// INVALID_POSITION means nothing is chosen.
				int pos = spinner.getSelectedItemPos();
				if (pos == AdapterView.INVALID_POSITION)
					return;

				Choice entry = entryAdapter.getEntry(pos);
				postCode = entry.getCode();
				refreshList(null);
			}

			@Override
			public void onNothingSelected (AdapterView<?> adapterView)
			{
			}
		});

		// If no supplier has been chosen by the time the posted query runs, the list is left
		// without an adapter.
		refreshList(null);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
	}
}
