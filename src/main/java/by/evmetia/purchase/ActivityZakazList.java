/*
 * Shows purchase orders from the zayavki table, one row per order. Rows are filtered by the
 * archive switch, by optional supplier and vop values from the starting intent, and by search
 * text. queryOrders builds the SQL from these filters, and refreshList and onSearchTextChanged
 * wrap its cursor in a ZakazCursorAdapter for the list. The processed flag is shared state: the
 * action-bar switch changes it and reloads the list. When started for a result, the list runs in
 * choice mode 4, and the OK action returns the chosen order number to the caller instead of
 * opening the order.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActivityZakazList extends ActivityList {
    /**
     * True shows archived orders (processed=1) and false shows open ones; queryOrders reads it on
     * every reload.
     */
    private boolean processed=false;
    /**
     * Supplier code from the "post" extra; null or empty means no supplier filter.
     */
    private String postFilter="";
    /**
     * Value from the "vop" extra, matched as one item of the comma-separated z.vop list; null or
     * empty means no filter.
     */
    private String vopFilter="";
    /**
     * Unfiltered adapter from the last refreshList, put back when the search text is cleared so no
     * new query is needed.
     */
    private ZakazCursorAdapter cachedAdapter;
    /**
     * Non-null only when the activity was started for a result; it turns on picking mode and the
     * OK menu.
     */
    private Object callingActivity;

    /**
     * Fills one row layout per grouped order from the columns aliased in queryOrders.
     */
    private class ZakazCursorAdapter extends CursorAdapter {
        public ZakazCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            SQLiteCursor cursor=(SQLiteCursor)c;
            TextView tvNum= view.findViewById(R.id.num);
            TextView tvDate= view.findViewById(R.id.date);
            TextView tvDate2= view.findViewById(R.id.dateShipment);
            TextView tvPost= view.findViewById(R.id.supplier);
            TextView tvSum= view.findViewById(R.id.sum);
            TextView tvCount= view.findViewById(R.id.count);
            TextView labelVop=view.findViewById(R.id.labelVop);
            TextView tvVOP= view.findViewById(R.id.vop);
            TextView tvFieldsZakazList=view.findViewById(R.id.fields);
            // sum and cnt are the per-order aggregates; Locale.ROOT keeps a dot as decimal
            // separator, so 12.5 shows as 12.50.
            double sum= cursor.getDouble("sum");
            int count=cursor.getInt("cnt");
            tvNum.setText("№" + cursor.getString("num", ""));
            tvDate.setText(cursor.getString("dv",""));
            tvDate2.setText(cursor.getString("dateshipment", ""));
            tvSum.setText(String.format(Locale.ROOT,"%.2f",sum));
            tvCount.setText(String.format(Locale.ROOT,"%d",count));

            // The supplier name from the LEFT JOIN is empty when no ana row matches, so the line
            // is hidden rather than left blank.
            String text=cursor.getString("naim","");
            if(TextUtils.isEmpty(text)) {
                tvPost.setVisibility(View.GONE);
            }
            else{
                tvPost.setText(text);
                tvPost.setVisibility(View.VISIBLE);
            }

            // Label and value are hidden together so no label shows without a value.
            String vop=cursor.getString("vop","");
            if(TextUtils.isEmpty(vop)){
                labelVop.setVisibility(View.GONE);
                tvVOP.setVisibility(View.GONE);
            }else{
                tvVOP.setText(vop);
                labelVop.setVisibility(View.VISIBLE);
                tvVOP.setVisibility(View.VISIBLE);
            }

            // Non-empty field1..field3 are joined with <br> and shown as HTML, one per line; with
            // only field2 set just that text shows, and with all three empty the view is hidden.
            List<String> fields=new ArrayList<>();
            for(int i=1;i<=3;i++){
                text=cursor.getString(String.format("field%d",i),"");
                if(!text.isEmpty()) {
                    fields.add(text);
                }
            }
            String fieldsText=TextUtils.join("<br>",fields);
            if(!TextUtils.isEmpty(fieldsText)) {
                tvFieldsZakazList.setText(DialogUtils.fromHtml(fieldsText));
                tvFieldsZakazList.setVisibility(View.VISIBLE);
            }
            else{
                tvFieldsZakazList.setVisibility(View.GONE);
            }

        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            View view= LayoutInflater.from(context).inflate(R.layout.row_zakazlist_item,parent,false);
            bindView(view,context,c);
            return view;
        }


    }
    private SQLiteDatabase database;
    /**
     * Builds and runs the order query; filter is an extra SQL condition ANDed in, or empty for
     * none. When SQLite rejects the query, the error is shown in a Toast and null is returned.
     */
    private SQLiteCursor queryOrders(String filter) {
        // Rows are grouped per order by the GROUP BY below, so cnt counts an order's lines and sum
        // adds quant*price. _id comes from one of the grouped rows, which gives CursorAdapter its
        // required _id column.
        String qry= String.format("SELECT z._id AS _id, dv, dateshipment, num, post, processed, "
                + "COUNT(num) AS cnt, SUM(z.quant*z.price) AS sum, vop, field1, field2, field3, a.naim "
                + "FROM zayavki AS z LEFT JOIN ana AS a ON z.post = a.ana " );
        qry+= String.format(" WHERE processed=%d ", processed ? 1 : 0);
        if(!TextUtils.isEmpty(filter)) {
            qry+= " AND " + filter;
        }
        if(!TextUtils.isEmpty(vopFilter)) {
            // The stored list is wrapped in @ with commas turned into @, then searched for
            // @value@. For example, vop "A,B" becomes "@A@B@", which contains "@B@" for filter B
            // but not "@AB@". Orders with empty or null vop match every filter. Single quotes are
            // doubled to stay inside the literal, and %% yields a literal % from String.format.
            qry+= String.format(" AND ('@' || replace(z.vop,',','@') || '@' LIKE '%%%s%%' OR ifnull(z.vop,'')='') ",String.format("@%s@",vopFilter.replace("'","''")));
        }
        if(!TextUtils.isEmpty(postFilter)) {
            // Same quote doubling as for vop: O'Neil becomes O''Neil.
            qry+= String.format(" AND z.post='%s' ", postFilter.replace("'","''"));
        }
        // Newest dv first, then by shipment date and supplier name within the same dv.
        qry+=" GROUP BY dv,dateshipment,num,post ORDER BY dv DESC,dateshipment,naim";
        SQLiteCursor cursor=null;
        try {
            cursor= database.rawQuery(qry,null);
        }
        catch(SQLException e){
            Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
        }
        return cursor;
    }

    @Override
    public void refreshList(Integer selectedPosition) {
        super.refreshList(null);

        SQLiteCursor cursor=queryOrders("");
        if(cursor==null){
            return;
        }

        // Stored so that clearing the search text can restore this unfiltered list.
        cachedAdapter=new ZakazCursorAdapter(this,cursor,0);
        getListView().setAdapter(cachedAdapter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Заказы");
        Intent intent=getIntent();
        // Absent extras leave these null, which queryOrders treats like empty.
        this.postFilter=intent.getStringExtra("post");
        this.vopFilter=intent.getStringExtra("vop");
        // getCallingActivity is non-null only when the activity was started with
        // startActivityForResult.
        callingActivity=getCallingActivity();
        // Must be set before onResume, which runs the first query.
        database=PurchaseDatabase.getOrCreateInstance(this).getDatabase();
        if(callingActivity!=null){
            // custom choice mode 4, see by.evmetia.purchase.ListView
            getListView().setChoiceMode(4);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search,menu);
        getMenuInflater().inflate(R.menu.processed,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each prepare installs a fresh switch as the archive item's action view.
        MenuItem menuItem=menu.findItem(R.id.action_archive);
        menuItem.setActionView(R.layout.switch_layout);
        menuItem.getActionView();
        FrameLayout view = (FrameLayout) menuItem.getActionView();
        SwitchCompat switchLocation= view.findViewById(R.id.switchForActionBar);
        // Set before the listener exists, so restoring the state does not trigger a reload.
        switchLocation.setChecked(processed);
        switchLocation.setText(getResources().getString(R.string.action_archive));
        switchLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggling switches between open and archived orders and reloads the full list,
                // replacing any search result on screen.
                processed=b;
                refreshList(null);
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns, so changes made in ActivityZakaz show up.
        refreshList(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent=new Intent(this,ActivityZakaz.class);
        // CursorAdapter.getItem returns the cursor moved to that position, so num is read from the
        // tapped row.
        String num=((SQLiteCursor)getListView().getAdapter().getItem(position)).getString("num","");
        intent.putExtra("num",num);
        startActivity(intent);

    }



    @Override
    public boolean handleMultiChoiceAction(ActionMode actionMode, MenuItem menuItem) {
        if(menuItem.getItemId()==R.id.action_done){
            // Only one order is returned: the lowest position that is still checked.
            int index=getListView().getCheckedItemPositions().indexOfValue(true);
            int pos=index==-1 ? -1 : getListView().getCheckedItemPositions().keyAt(index);
            if(pos==-1){//ничего не выбрано
                return super.handleMultiChoiceAction(actionMode,menuItem);
            }
            String num=((SQLiteCursor)getListView().getAdapter().getItem(pos)).getString("num","");
            Intent intent = new Intent();
            // The caller receives the order number under "order" with RESULT_OK, and the activity
            // finishes.
            intent.putExtra("order", num);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.handleMultiChoiceAction(actionMode, menuItem);
    }

    @Override
    public boolean createMultiChoiceMenu(ActionMode actionMode, Menu menu) {
        // The OK action appears only in picking mode, the only case in which a result is returned.
        if(callingActivity!=null){
            MenuInflater inflater=actionMode.getMenuInflater();
            inflater.inflate(R.menu.ok,menu);
        }
        return super.createMultiChoiceMenu(actionMode, menu);
    }

    @Override
    public boolean onSearchTextChanged(String text) {
        ZakazCursorAdapter adapter;
        android.widget.ListView lv;
        if(text!=null && (!text.isEmpty())){
            // Matches the text anywhere in the order number followed by the supplier name,
            // ignoring case because both sides are lowercased; "Ab'c" becomes like '%ab''c%'. The
            // archive, supplier and vop filters still apply.
            String filter="_lower(num || ifnull(naim,'')) like '%"+text.toLowerCase().replace("'","''")+"%'";
            SQLiteCursor cursor=queryOrders(filter);
            // When the query fails, the current list stays, as in refreshList.
            if(cursor==null){
                return super.onSearchTextChanged(text);
            }
            cursor.getCount();
            adapter= new ZakazCursorAdapter(this,cursor,0);
            lv= getListView();

        }
        else{
            lv= getListView();
            // Empty or null text restores the cached full list without querying again.
            adapter=cachedAdapter;
        }
        lv.setAdapter(adapter);
        return super.onSearchTextChanged(text);
    }
}
