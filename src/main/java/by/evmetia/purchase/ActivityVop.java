/*
 * Edits one row of the vop table: an operation code, a name, up to three van keys picked from
 * spinners, and a set of option flags packed into one long. onCreate builds the spinner choices
 * and the flag list. When an id extra above zero arrives, it fills the fields and ticks each flag
 * whose bit is set in the stored mask. FlagsAdapter reads and writes the checked state of the same
 * FlagItem objects the activity holds, so save() sees every tick made in the list. The done action
 * calls save(), which updates that row or inserts a new one, and the screen closes only when it
 * returns true.
 */
package by.evmetia.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActivityVop extends ActivityBase {

    /**
     * One option row: the text shown, the bit position it takes in the stored flags value, and
     * whether it is ticked. The bit positions are not in list order and leave gaps (9 and 20 are
     * unused), so the list index and the bit are kept apart.
     */
    private class FlagItem {
        String label;
        int bit;
        boolean checked;

        FlagItem(String label, int bit, boolean checked) {
            this.label = label;
            this.bit = bit;
            this.checked = checked;
        }
    }

    /**
     * Filled once in onCreate. The adapter keeps this same list, so ticks made in the list and
     * marks set while loading a row both land here.
     */
    private ArrayList<FlagItem> flags = new ArrayList<>();

    private class FlagsAdapter extends BaseAdapter {
        ArrayList<FlagItem> flags;
        Context context;
        LayoutInflater inflater;


        /**
         * Shared by every checkbox row. The tag set in getView gives the row index, which picks
         * the item to update. The mask is then rebuilt from all items and its value shown; for
         * example, ticks on bits 0 and 11 give 1 + 2048 = 2049. Nothing is shown when no flag is
         * ticked, since toLongArray of an empty BitSet has no element to read.
         */
        CompoundButton.OnCheckedChangeListener flagListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Integer flagIndex = (Integer) buttonView.getTag();
                FlagItem flag = getFlag(flagIndex);
                flag.checked = isChecked;
                BitSet bits = new BitSet();
                for (int i = 0; i < flags.size(); i++) {
                    FlagItem item = getFlag(i);
                    bits.set(item.bit, item.checked);
                }
                if (!bits.isEmpty()) {
                    long v = bits.toLongArray()[0];
                    Toast.makeText(context, String.format("Flags: %d", v), Toast.LENGTH_SHORT).show();
                }
            }
        };

        FlagsAdapter(Context context, ArrayList<FlagItem> arrayList) {
            this.context = context;
            this.flags = arrayList;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        FlagItem getFlag(int i) {
            return (FlagItem) getItem(i);
        }

        @Override
        public int getCount() {
            return flags.size();
        }

        @Override
        public Object getItem(int i) {
            return flags.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            if (v == null) {
                v = inflater.inflate(R.layout.flags, viewGroup, false);
            }
            FlagItem m = getFlag(i);
            TextView textView = (TextView) v.findViewById(R.id.tvNaim);
            textView.setText(m.label);
            CheckBox cb = ((CheckBox) v.findViewById(R.id.cb));
            // The tag is set before setChecked because a recycled checkbox still carries
            // flagListener. setChecked fires it when the state changes, so it must already point
            // at this row, where it only writes back the row's own value.
            cb.setTag(Integer.valueOf(i));
            cb.setChecked(m.checked);
            cb.setOnCheckedChangeListener(flagListener);
            return v;
        }

    }

    /**
     * Shared handle from PurchaseDatabase; the cursor is used only while loading an existing row
     * in onCreate.
     */
    private SQLiteDatabase database;
    private SQLiteCursor cursor;
    private ItemAdapter vanAdapter;
    private FlagsAdapter flagsAdapter;

    private EditText codeEdit;
    private EditText nameEdit;
    private AppCompatSpinner van1Spinner;
    private AppCompatSpinner van2Spinner;
    private AppCompatSpinner van3Spinner;

    /**
     * Id of the row being edited. It stays 0, meaning a new row, when no id extra is passed, since
     * a missing long in a Bundle reads as 0.
     */
    private long vopId = 0;

    /**
     * Collects the form into ContentValues and writes it. Returns false, after a toast, when the
     * name or code is blank or the database throws, and the screen then stays open. Flag bits go
     * no higher than 25, so the first long of the BitSet holds them all.
     */
    public boolean save() {

        ContentValues cv = new ContentValues();
        BitSet new_flags = new BitSet();
        for (int i = 0; i < flagsAdapter.getCount(); i++) {
            FlagItem item = flagsAdapter.getFlag(i);
            new_flags.set(item.bit, item.checked);
        }

        // An empty BitSet yields an empty array, so 0 is stored instead of reading element 0.
        cv.put("flags", (!new_flags.isEmpty()) ? new_flags.toLongArray()[0] : 0L);

        // A spinner with no selection gives null, stored as an empty key, the same key the "---"
        // choice carries.
        Choice c;
        c = (Choice) van1Spinner.getSelectedItem();
        String van1 = c == null ? "" : c.getKey();
        c = (Choice) van2Spinner.getSelectedItem();
        String van2 = c == null ? "" : c.getKey();
        c = (Choice) van3Spinner.getSelectedItem();
        String van3 = c == null ? "" : c.getKey();

        cv.put("van1", van1);
        cv.put("van2", van2);
        cv.put("van3", van3);

        String sNaim = nameEdit.getText().toString();

        // Blank means empty after trimming, but the untrimmed text is what gets stored. The name
        // is checked before the code, so only the first failure is reported.
        if (TextUtils.isEmpty(sNaim.trim())) {
            Toast.makeText(this, "Наименование не может быть пустым!", Toast.LENGTH_SHORT).show();
            return false;
        }
        cv.put("naim", sNaim);

        String sVop = codeEdit.getText().toString();
        if (TextUtils.isEmpty(sVop.trim())) {
            Toast.makeText(this, "Код операции не может быть пустым!", Toast.LENGTH_SHORT).show();
            return false;
        }
        cv.put("vop", sVop);

        // An existing row is updated by _id, otherwise a new row is inserted; an SQLException from
        // either is shown as a long toast.
        if (vopId > 0) {
            try {
                database.update("vop", cv, "_id=?", new String[]{String.valueOf(this.vopId)});
            } catch (SQLException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        } else {
            try {
                database.insertWithOnConflict("vop", null, cv, SQLiteDatabase.CONFLICT_NONE);
                return true;
            } catch (SQLException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_vop);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_vop));

        codeEdit = (EditText)findViewById(R.id.etVop);
        nameEdit = (EditText)findViewById(R.id.etNaim);
        van1Spinner = ((AppCompatSpinner)findViewById(R.id.spinnerVan1));
        van2Spinner = ((AppCompatSpinner)findViewById(R.id.spinnerVan2));
        van3Spinner = ((AppCompatSpinner)findViewById(R.id.spinnerVan3));

        database = PurchaseDatabase.getOrCreateInstance(this).getDatabase();
        HashMap sortedMap = FileUtils.sortByValue(PurchaseDatabase.getOrCreateInstance(this).getVanMap());
        // Position 0 is a "---" choice with an empty key, so it stands for no van. Each map entry
        // then adds a Choice built from its value and then its key, and one adapter serves all
        // three spinners.
        ArrayList<Choice> vanArray = new ArrayList<>();
        vanArray.add(new Choice("---", ""));
        for (Map.Entry entry : (Set<Map.Entry>) sortedMap.entrySet()) {
            vanArray.add(new Choice(entry.getValue().toString(), entry.getKey().toString()));
        }

        vanAdapter = new ItemAdapter(this, android.R.layout.simple_spinner_dropdown_item, vanArray);
        van1Spinner.setAdapter(vanAdapter);
        van2Spinner.setAdapter(vanAdapter);
        van3Spinner.setAdapter(vanAdapter);

        // Labels come from string resources, and the date and field ones insert the aliases from
        // AppSettings through String.format. List order sets display order, while the second
        // argument is the bit written to the flags column.
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_GROUP), 0, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_NPP), 1, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_INPPRICE), 11, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_DATE1), AppSettings.getInstanceOrNull().aliasDate1), 12, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_DATE1_REQUIRED), AppSettings.getInstanceOrNull().aliasDate1), 21, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_DATE2), AppSettings.getInstanceOrNull().aliasDate2), 13, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_DATE2_REQUIRED), AppSettings.getInstanceOrNull().aliasDate2), 22, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_FIELD1), AppSettings.getInstanceOrNull().aliasField1), 15, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_FIELD1_REQUIRED), AppSettings.getInstanceOrNull().aliasField1), 23, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_FIELD2), AppSettings.getInstanceOrNull().aliasField2), 16, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_FIELD2_REQUIRED), AppSettings.getInstanceOrNull().aliasField2), 24, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_FIELD3), AppSettings.getInstanceOrNull().aliasField3), 17, false));
        flags.add(new FlagItem(String.format(getResources().getString(R.string.FLG_VOP_FIELD3_REQUIRED), AppSettings.getInstanceOrNull().aliasField3), 25, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_IN_ASSORT), 4, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_ZAKAZ), 2, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_ZAKAZ_HIST), 7, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_IN_ZAKAZ), 3, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_QUANT_CONTROL), 10, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_QUANT_ZAKAZ), 19, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_ZEROQUANT_DEFAULT), 5, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_ZEROQUANT), 14, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_NEWGOODS), 6, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_NOQUANT), 18, false));
        flags.add(new FlagItem(getResources().getString(R.string.FLG_VOP_ONLINE), 8, false));

        // The adapter gets the activity's own list, so marks set further down while loading a row
        // appear when the rows are drawn.
        flagsAdapter = new FlagsAdapter(this, flags);
        ListView lv=(ListView) findViewById(R.id.lv_vop_flags);
        lv.setAdapter(flagsAdapter);
        ActivityBase.fitListViewToContent(lv);




        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            this.vopId = extras.getLong("id");
        }

        if (this.vopId > 0) {
            // Fetches the row by _id. Code and name go straight into the edit fields, and the
            // three van keys are mapped back to spinner positions below.
            cursor = database.rawQuery("select * from vop where _id=?", new String[]{String.valueOf(this.vopId)});
            cursor.moveToFirst();

            codeEdit.setText(cursor.getString("vop", ""));
            nameEdit.setText(cursor.getString("naim", ""));
            String van1 = cursor.getString("van1", "");
            String van2 = cursor.getString("van2", "");
            String van3 = cursor.getString("van3", "");

            // The choices are named by the van names, so each stored key is looked up by its name.
            // When the stored key isn't among the choices, the spinner keeps its initial
            // selection.
            Integer index = vanAdapter.indexOfName((String) sortedMap.get(van1));
            if (index != null) {
                van1Spinner.setSelection(index);
            }

            index = vanAdapter.indexOfName((String) sortedMap.get(van2));
            if (index != null) {
                van2Spinner.setSelection(index);
            }

            index = vanAdapter.indexOfName((String) sortedMap.get(van3));
            if (index != null) {
                van3Spinner.setSelection(index);
            }

            // The stored long is turned back into bits. A flag is only ever set to true here,
            // which is enough because every item starts unticked; for example, 2049 ticks the
            // items for bits 0 and 11.
            BitSet flagsMask = BitSet.valueOf(new long[]{cursor.getLong("flags")});
            for (FlagItem flag : flags) {
                if (flagsMask.get(flag.bit)) {
                    flag.checked = true;
                }
            }
            cursor.close();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        // The done action finishes the screen only when save succeeds. A failed save, like any
        // other item, goes on to the superclass.
        if (action == R.id.action_done && save()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
