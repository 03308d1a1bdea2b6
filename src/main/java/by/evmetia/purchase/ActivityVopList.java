/*
 * Lists all rows of the vop table ordered by name, showing each row's name and code, and opens
 * ActivityVop to add or edit one. Tapping a row passes its _id as the id extra, while the add
 * action passes none, so ActivityVop inserts a new row. In the multi-choice action mode the first
 * checked row can be edited, or deleted after a yes/no dialog. onResume reloads the list, so
 * changes saved in ActivityVop show up on return.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActivityVopList extends ActivityList {

    private class VopCursorAdapter extends CursorAdapter {

        public VopCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        /**
         * Each row shows the naim and vop columns at the cursor's current position.
         */
        @Override
        public void bindView(View view, Context context, Cursor c) {
            SQLiteCursor cursor = (SQLiteCursor) c;
            ((TextView) view.findViewById(R.id.naim)).setText(cursor.getString("naim", ""));
            ((TextView) view.findViewById(R.id.kod)).setText(cursor.getString("vop", ""));
        }

        // Создает новое представление строки списка.
        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_list_item, parent, false);
            bindView(view, context, c);
            return view;
        }
    }

    private SQLiteDatabase database;
    private VopCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Виды операций");
        database = PurchaseDatabase.getOrCreateInstance(this).getDatabase();
        getListView().setChoiceMode(4);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starting ActivityVop without an id extra makes it insert a new row.
        if (item.getItemId() == R.id.action_add)
            startActivity(new Intent(this, ActivityVop.class));
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ListView listView = getListView();
        // A CursorAdapter hands back its cursor moved to the given position, so _id is read for
        // the tapped row.
        SQLiteCursor cursor = (SQLiteCursor) listView.getAdapter().getItem(position);

        long id_item = cursor.getLong("_id");
        Intent i = new Intent(this, ActivityVop.class);
        i.putExtra("id", id_item);
        startActivity(i);
    }

    @Override
    public boolean createMultiChoiceMenu(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.edit, menu);
        mode.getMenuInflater().inflate(R.menu.delete, menu);
        return super.createMultiChoiceMenu(mode, menu);
    }

    @Override
    public boolean prepareMultiChoiceMenu(ActionMode mode, Menu menu) {
        return super.prepareMultiChoiceMenu(mode, menu);
    }

    /**
     * Acts on one row even when several are checked: its id and name are read first. Edit then
     * opens ActivityVop for it, and delete asks for confirmation.
     */
    @Override
    public boolean handleMultiChoiceAction(ActionMode mode, MenuItem item) {
        // Respond to clicks on the actions in the CAB
        ListView listView = getListView();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Unchecked rows stay in the array as false, so the first position that is still checked is acted on.
        int pos = checked.keyAt(checked.indexOfValue(true));
        SQLiteCursor cursor = (SQLiteCursor) listView.getAdapter().getItem(pos);

        // Declared final so the dialog's click handler can still use the id after this method
        // returns.
        final long id_item = cursor.getLong("_id");
        final String naim = cursor.getString("naim", "");
        switch (item.getItemId()) {
            case R.id.action_edit:
                Intent itemIntent = new Intent(this, ActivityVop.class);
                itemIntent.putExtra("id", id_item);
                startActivity(itemIntent);
                break;
            case R.id.action_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The row's name is the dialog title; answering no just closes the dialog.
                builder.setTitle(naim);

                String dlg_text = getResources().getString(R.string.delete_confirmation);

                builder.setMessage(dlg_text);

                builder.setNegativeButton(R.string.no, null);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a yes deletes, by _id, after which the list is rebuilt from a fresh
                        // query.
                        database.delete("vop", "_id=?", new String[]{String.valueOf(id_item)});

                        refreshList(null);
                        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
                    }
                });

                AlertDialog ad = builder.create();
                ad.show();

                break;
            default:
                break;
        }
        return super.handleMultiChoiceAction(mode, item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshList(null);
    }

    @Override
    public void refreshList(Integer selected_position) {
        super.refreshList(null);

        SQLiteCursor cursor = database.query("vop", null, null, null, null, null, "naim");
        adapter = new VopCursorAdapter(this, cursor, 0);
        ListView listView = getListView();
        listView.setAdapter(adapter);
    }
}
