/*
 * Lists the van rows sorted by naim with an add item and an action-mode menu for edit and delete.
 * Tapping a row opens ActivityAnaList for that row's van code. Edit and add both open ActivityVan,
 * the first with the row's _id. onResume rebuilds the list, so changes saved there show on return.
 * Delete asks for confirmation, removes the row and rebuilds the list.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.TextView;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActivityVanList extends ActivityList {

	private SQLiteDatabase database;

	/**
	 * Replaced on every refresh, and the cursor of the old adapter is closed at that point.
	 */
	private VanAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle("Виды аналитик");

		getListView().setChoiceMode(4);

		database = PurchaseDatabase.getOrCreateInstance(this).getDatabase();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume keeps the list current after ActivityVan inserts or updates a
		// row.
		refreshList(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_add) {
			// No "id" extra is passed, so ActivityVan opens in insert mode.
			Intent intent = new Intent(this, ActivityVan.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the naim and van code of each row in row_list_item.
	 */
	private class VanAdapter extends CursorAdapter {

		public VanAdapter(Context context, Cursor cursor, int flags) {
			// Вызовем конструктор базового класса.
			super(context, cursor, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The cast gives access to SQLiteCursor's getString(column name, default), which
			// returns "" here for a missing value.
			SQLiteCursor rs = (SQLiteCursor) cursor;
			((TextView) view.findViewById(R.id.naim)).setText(rs.getString(
					"naim", ""));
			((TextView) view.findViewById(R.id.kod)).setText(rs.getString(
					"van", ""));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View itemLayout = LayoutInflater.from(context).inflate(
					R.layout.row_list_item, parent, false);
			bindView(itemLayout, context, cursor);
			return itemLayout;
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	// Переопределение метода обновления списка
	@Override
	public void refreshList(Integer selectedPosition) {
		//Номер выделнного ранее элемента списка не сохраняем
		super.refreshList(null);
		// Every column is selected, which includes the _id column that CursorAdapter needs to give
		// each row its id.
		SQLiteCursor group = database.query("van", null, null, null, null, null, "naim");
		// Each refresh builds a new adapter over a fresh cursor. Flags 0 means no automatic
		// requery. The cursor of the adapter it replaces is closed.
		if (adapter != null)
			adapter.getCursor().close();
		adapter = new VanAdapter(this, group, 0);
		getListView().setAdapter(adapter);
	}

	@Override
	public boolean handleMultiChoiceAction(ActionMode mode, MenuItem item) {
		// Holds the menu item id, which selects between edit and delete.
		int selectmode = item.getItemId();
		// Unchecked rows stay in the checked positions as false, so the first one still checked is
		// acted on.
		int checkedpos = getListView().getCheckedItemPositions().keyAt(getListView().getCheckedItemPositions().indexOfValue(true));
		// For a CursorAdapter, getItem moves the shared cursor to that position and returns it, so
		// values must be read right away.
		SQLiteCursor rs = (SQLiteCursor) getListView().getAdapter().getItem(checkedpos);
		// The id and name are copied now because the cursor may move before the dialog's button is
		// pressed, and the listener needs final copies.
		final long vanid = rs.getLong("_id");
		final String naim = rs.getString("naim", "");

		// Обработка режима
		if (selectmode == R.id.action_edit) {
			Intent intent = new Intent(this, ActivityVan.class);
			intent.putExtra("id", vanid);
			startActivity(intent);
		} else if (selectmode == R.id.action_delete) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(naim);
			// the message
			alertDialog.setMessage(getResources().getString(R.string.delete_confirmation));
			// yes - no
			alertDialog.setNegativeButton(R.string.no, null);
			alertDialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0,
											int arg1) {
							// The row is deleted by _id, then the list is rebuilt over a fresh
							// cursor without it.
							database.delete("van", "_id=?", new String[]{String.valueOf(vanid)});
							refreshList(null);
							((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();

						}
					});

			alertDialog.create().show();
		}

		return super.handleMultiChoiceAction(mode, item);
	}

	// Переопределение метода подготовки меню.
	@Override
	public boolean prepareMultiChoiceMenu(ActionMode mode, Menu menu) {
		menu.findItem(R.id.action_edit).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.action_delete).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.prepareMultiChoiceMenu(mode, menu);
	}

	// Переопределение метода создания меню режима выбора
	@Override
	public boolean createMultiChoiceMenu(ActionMode mode, Menu menu) {
		// The choice menu combines the edit and delete menus, and prepareMultiChoiceMenu pins both to
		// the bar.
		mode.getMenuInflater().inflate(R.menu.edit, menu);
		// Both menus are added to one action-mode menu, with the edit items before the delete
		// items.
		mode.getMenuInflater().inflate(R.menu.delete, menu);
		return super.createMultiChoiceMenu(mode, menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// getItem positions the cursor on the tapped row.
		SQLiteCursor rs = (SQLiteCursor) getListView().getAdapter().getItem(position);
		String van = rs.getString("van", "");
		Intent intent = new Intent(this, ActivityAnaList.class);
		// The van code, not the row _id, is passed on to ActivityAnaList.
		intent.putExtra("van", van);
		startActivity(intent);
	}
}
