/*
 * Shows the lines of one order: zayavki rows whose num equals the num extra, each joined to goods
 * by barcode to get its name. refreshList, run on every resume, queries all lines and keeps that
 * adapter. A search text builds a filtered query with its own adapter, and clearing the search
 * puts the kept adapter back. Each row shows name, barcode, price, quantity and up to three extra
 * text fields.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActivityZakaz extends ActivityList {
    private class ZakazCursorAdapter extends CursorAdapter {

        public ZakazCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            SQLiteCursor cursor = (SQLiteCursor) c;
            // Price gets two decimals and quantity three. Locale.ROOT makes the separator always a
            // dot, so 1.5 shows as 1.500.
            double quant = cursor.getDouble("quant");
            double price = cursor.getDouble("price");
            ((TextView) view.findViewById(R.id.naim)).setText(cursor.getString("naim", ""));
            ((TextView) view.findViewById(R.id.barcode)).setText(cursor.getString("barcode", ""));
            ((TextView) view.findViewById(R.id.price)).setText(String.format(Locale.ROOT,"%.2f", price));
            ((TextView) view.findViewById(R.id.quant)).setText(String.format(Locale.ROOT,"%.3f", quant));
            StringBuffer sb = new StringBuffer();
            String delim = "<br>"; // разделитель

            // вывод текстовых полей
            for (int f = 1; f <= 3; f++) {
                // Non-empty values of pos_field1 to pos_field3 are joined with <br> only between
                // values; for example, A, empty, B gives A<br>B.
                String fieldValue = cursor.getString(String.format("pos_field%d", f), "");
                if (!fieldValue.isEmpty()) {
                    if (sb.length() != 0) {
                        sb.append(delim);
                    }
                    if (!fieldValue.isEmpty()) {
                        sb.append(fieldValue);
                    }
                }
            }

            TextView fieldView = (TextView) view.findViewById(R.id.fields);
            if (sb.length() != 0) {

                String html = sb.toString();
                // The text is parsed as HTML, so the <br> become line breaks and any markup inside
                // a field value is read too. From Android N the two-argument form with the legacy
                // mode is used.
                fieldView.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml(html));
                fieldView.setVisibility(View.VISIBLE);
            } else {
                // With no field text the view is removed from layout, so the row keeps no empty
                // gap.
                fieldView.setVisibility(View.GONE);
            }
        }

        // Создает новое представление строки списка.
        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_zakaz_item, parent, false);
            bindView(view, context, c);
            return view;
        }
    }

    private SQLiteDatabase database;
    private String num;
    private ZakazCursorAdapter adapter;

    /**
     * Builds the where clause for this order's num and appends w with and when it is not empty.
     * The single column entry carries both the zayavki columns and goods.naim. The left join keeps
     * lines whose barcode has no goods row.
     */
    private SQLiteCursor queryItems(String w) {
        String[] c = {"zayavki.*, goods.naim"};
        // кавычки в номере экранируются для SQL-литерала
        String s = String.format("zayavki.num='%s'", String.valueOf(this.num).replace("'", "''"));

        if (!TextUtils.isEmpty(w)) {
           s += " and " + w;
        }

        SQLiteCursor cursor = database.query("zayavki left join goods on zayavki.barcode=goods.barcode", c, s, null, null, null, null);

        return cursor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Заказ");

        this.num = getIntent().getStringExtra("num");
        // The subtitle with the number sign is set only when num has text.
        if (!TextUtils.isEmpty(this.num)) {
            getSupportActionBar().setSubtitle("\u2116"+this.num);
        }

        database = PurchaseDatabase.getOrCreateInstance(this).getDatabase();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchTextChanged(String s) {
        ListView listView;
        // An empty search puts back the full-list adapter from the last refreshList instead of
        // querying again.
        if (s == null || s.isEmpty()) {

            listView = getListView();
            listView.setAdapter(adapter);
        } else {
            // кавычки в строке поиска экранируются для SQL-литерала
            String w = "_lower(ifnull(goods.naim,'') || ifnull(zayavki.barcode,'')) like '%"+s.toLowerCase().replace("'", "''")+"%'";

            // Name and barcode are joined so the text can match either one. ifnull stops a missing
            // goods name from turning the whole joined value into NULL. For example, typing Milk
            // gives like '%milk%'.
            SQLiteCursor cursor = queryItems(w);
            ZakazCursorAdapter adapters = new ZakazCursorAdapter(this, cursor, 0);
            listView = getListView();
            listView.setAdapter(adapters);
        }
        return super.onSearchTextChanged(s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList(null);
    }

    @Override
    public void refreshList(Integer selected_position) {
        super.refreshList(null);
        // The unfiltered adapter is kept in the field so onSearchTextChanged can restore it.
        SQLiteCursor cursor = queryItems(null);
        this.adapter = new ZakazCursorAdapter(this, cursor, 0);
        ListView listView = getListView();
        listView.setAdapter(this.adapter);
    }

    @Override
    public boolean handleMultiChoiceAction(ActionMode mode, MenuItem item) {
        return super.handleMultiChoiceAction(mode, item);
    }

    @Override
    public boolean createMultiChoiceMenu(ActionMode mode, Menu menu) {
        return super.createMultiChoiceMenu(mode, menu);
    }
}
