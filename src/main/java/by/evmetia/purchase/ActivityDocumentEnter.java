/*
 * Runs the entry screen for one line of an open purchase document. A barcode that is typed,
 * scanned, passed at launch or picked in the goods list is parsed by AppSettings and handed to
 * PurchaseDatabase.handleScan together with this activity. showLine then renders the matched
 * OrderData into detailView, prefills the input rows and shows them one at a time. When the last
 * row is confirmed, saveLine validates the values and inserts or updates a row in the pos table,
 * sets the result and the screen finishes. The document's title, supplier, id and flag bits come
 * from the openDocument map in AppSettings, and those bits decide which rows appear and which
 * checks run.
 */
package by.evmetia.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Implements OnEditorActionListener so that editBar and every row input send Done or Enter to one
 * handler, which tells them apart by view id.
 */
public class ActivityDocumentEnter extends ActivityBase implements TextView.OnEditorActionListener {

    // ══════════════════════════════════════════════════════════════════════════
    // ПОЛЯ
    // ══════════════════════════════════════════════════════════════════════════

    private AppCompatEditText  editBar;
    /**
     * Shows the current line as HTML: price, quantity, ranges, name and extra fields, or the
     * unmatched barcode in red.
     */
    private AppCompatTextView  detailView;
    /**
     * Holds at most one label and one input at a time, because showRow removes all views before
     * adding a row.
     */
    LinearLayout               inputLayout;
    /**
     * Raw document flags from openDocument "flags". Only a single long is kept, so only bits 0 to
     * 63 can be set.
     */
    private Long               flagsValue  = 0L;
    private BitSet             flags;
    /**
     * The line being entered. It is null before the first match and after a successful save; the
     * comment menu and saveLine test it.
     */
    private OrderData          currentLine;
    /**
     * The row saveLine last read. The date warning dialog's OK listener writes to it, and that
     * still reaches the Date 1 row because saveLine returns right after showing the dialog.
     */
    private FieldRows.FieldRow currentRow;
    /**
     * Built once in onCreate. Its views are reused for every line and reset by clearRows.
     */
    private FieldRows          rows;
    /**
     * Shared handle used for the raw select and update statements in saveLine.
     */
    private SQLiteDatabase     database;

    // ══════════════════════════════════════════════════════════════════════════
    // ЖИЗНЕННЫЙ ЦИКЛ
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_document_enter);
        super.onCreate(savedInstanceState);

        // Taken before any search can run, since saveLine depends on it.
        database = PurchaseDatabase.getInstance().getDatabase();

        Bundle extras = getIntent().getExtras();
        inputLayout = (LinearLayout) findViewById(R.id.layoutInput);
        // The action bar title is the open document's title from the settings map.
        getSupportActionBar().setTitle(AppSettings.getInstanceOrNull().openDocument.get("title"));

        // ── Зона редактирования ───────────────────────────────────────────
        flagsValue = Long.valueOf(AppSettings.getInstanceOrNull().openDocument.get("flags"));
        // Bit n of the BitSet is (flagsValue >> n) & 1. For example "2050" is 2048 + 2, which sets
        // bits 11 and 1. Long.valueOf throws NumberFormatException if "flags" is missing or not
        // numeric.
        flags = BitSet.valueOf(new long[]{flagsValue});

        editBar = (AppCompatEditText) findViewById(R.id.editBar);
        editBar.setOnEditorActionListener(this);
        // Touching the left drawable opens the goods list filtered by the document's supplier. The
        // picked barcode comes back under request code 1.
        editBar.setOnTouchListener(new DrawableTouchListener.LeftDrawableTouchListener(editBar) {
            @Override
            public boolean onDrawableTouched() {
                Intent in = new Intent(ActivityDocumentEnter.this, ActivityGoods.class);
                in.putExtra("supplier", AppSettings.getInstanceOrNull().openDocument.get("supplier"));
                startActivityForResult(in, 1);
                return true;
            }
        });
        // Puts the cursor in the barcode field as soon as the screen opens.
        focusAndSelect(editBar);

        // ── Поле инфо ─────────────────────────────────────────────────────
        detailView = (AppCompatTextView) findViewById(R.id.detail);
        detailView.setGravity(Gravity.TOP | Gravity.LEFT);
        // Lets the detail text grow to up to 100 lines instead of being cut off.
        detailView.setMaxLines(100);

        // ── Список полей ввода ────────────────────────────────────────────
        List<Integer> rowIds = new ArrayList<>();
        // The order of adds is the order in which rows are walked, and the ids 0 to 7 double as
        // view ids and as rowFor keys. With flags 2050 the rows are [2, 0, 1]: №пп, quantity
        // (shown because bit 18 is clear), then price.
        if (flags.get(1))  rowIds.add(2);   // № пп
        if (!flags.get(18)) rowIds.add(0);  // количество
        if (flags.get(11)) rowIds.add(1);   // цена
        if (flags.get(12)) rowIds.add(3);   // дата 1
        if (flags.get(13)) rowIds.add(4);   // дата 2
        if (flags.get(15)) rowIds.add(5);   // поле 1
        if (flags.get(16)) rowIds.add(6);   // поле 2
        if (flags.get(17)) rowIds.add(7);   // поле 3

        // Creates the label and input views for the chosen ids only. rowFor and hasRow return null
        // or false for every other id.
        rows = new FieldRows(this, rowIds);

        // ── Штрих-код из параметров запуска ──────────────────────────────
        if (extras != null) {
            // A barcode passed at launch is searched at once, exactly as if it had been scanned.
            String barcode = extras.getString("barcode", "");
            if (!TextUtils.isEmpty(barcode)) {
                searchBarcode(barcode);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ══════════════════════════════════════════════════════════════════════════
    // МЕНЮ
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the comment action handled in onOptionsItemSelected.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.comment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Forces the comment action onto the action bar instead of the overflow. The null check
        // covers a menu without that item.
        MenuItem item = menu.findItem(R.id.action_comment);
        if (item != null)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The comment can be edited only while a line is shown. Request code 2 writes the result
        // back to currentLine.comment, which is stored on save.
        if (item.getItemId() == R.id.action_comment && currentLine != null) {
            Intent intent = new Intent(ActivityDocumentEnter.this, ActivityComment.class);
            intent.putExtra("comment", currentLine.comment);
            startActivityForResult(intent, 2);
        }
        return super.onOptionsItemSelected(item);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // РЕЗУЛЬТАТ SUBACTIVITY
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request codes 1 (goods list) and 2 (comment) are handled. Any other code, a cancel
        // or a null intent changes nothing.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1: { // ActivityGoods
                if (intent != null && resultCode == RESULT_OK) {
                    // The picked barcode is written into editBar and searched, the same path as
                    // typing it.
                    String barcode = intent.getStringExtra("barcode");
                    editBar.setText(barcode);
                    editBar.requestFocus();
                    searchBarcode(barcode);
                }
                break;
            }
            case 2: { // ActivityComment
                if (intent != null && resultCode == RESULT_OK) {
                    // The comment is only kept in memory here. It reaches the database when
                    // saveLine inserts or updates the position.
                    String comment = intent.getStringExtra("comment");
                    if (currentLine != null) {
                        currentLine.comment = comment;
                    }
                }
                break;
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ВВОД / СКАНИРОВАНИЕ
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent k) {
        // Accepts the Next or Done IME action, or a hardware Enter key-down. Any other action
        // returns false so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_DONE
                || (k != null && k.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && k.getAction() == KeyEvent.ACTION_DOWN)) {

            // In the barcode field the trimmed text is searched. An empty field is ignored.
            if (v.getId() == R.id.editBar) {
                String barcode = editBar.getText().toString();
                if (!TextUtils.isEmpty(barcode))
                    searchBarcode(barcode.trim());
            } else {
                // Row inputs carry their row id (0 to 7) as view id. Confirming any shown row
                // moves on through showRow(null), which saves once the last row is confirmed.
                int id = v.getId();
                if (rows.hasRow(id))
                    showRow(null);
            }
            // Returning true consumes the action so the keyboard does not also run its default
            // behaviour.
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Scans delivered through ActivityBase take the same search path as typed barcodes.
     */
    @Override
    public void handleScanResult(String barcode) {
        searchBarcode(barcode);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ЛОГИКА
    // ══════════════════════════════════════════════════════════════════════════

    private void searchBarcode(String barcode) {
        // The raw barcode is turned into a PurchaseRecord by the settings' parser, then passed to
        // handleScan with false and this activity as the caller.
        PurchaseRecord record = AppSettings.getInstanceOrNull().parseBarcode(barcode);
        PurchaseDatabase.getInstance().handleScan(record, false, ActivityDocumentEnter.this);
    }

    /**
     * The work is posted to a Handler on the calling thread and runs 100 ms later. v must be an
     * AppCompatEditText because of the cast; editBar and all row inputs are.
     */
    private void focusAndSelect(final View v) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.requestFocus();
                ((AppCompatEditText) v).selectAll();
                // The soft keyboard is only requested when the showSoftKeyboard setting is on.
                // Focus and selection happen either way.
                if (AppSettings.getInstanceOrNull().showSoftKeyboard) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                }
            }
        }, 100);
    }

    /**
     * With a null id it walks the rows: an empty layout shows the first row, otherwise the next
     * one, and past the last row it calls saveLine. With an id it jumps to that row, and rowFor
     * moves the cursor so the next Enter continues after it. Example for rows [0, 1, 3]: empty
     * layout gives 0, Enter gives 1, Enter gives 3, and Enter again saves.
     */
    private void showRow(Integer id) {

        // Guards calls made before onCreate has built rows.
        if (rows == null) return;

        FieldRows.FieldRow row = null;

        if (id == null) {
            if (inputLayout.getChildCount() > 0) {
                row = rows.nextRow();
                if (row == null) {
                    // Все поля пройдены — попытка сохранения
                    if (saveLine()) {
                        // On success the views are detached and the activity finishes, returning
                        // whatever result saveLine set. saveLine also returns true in some cases
                        // where nothing is written.
                        inputLayout.removeAllViews();
                        finish();
                    }
                    // On failure saveLine has already shown the failing row with showRow(id), so
                    // nothing more is done here.
                    return;
                }
            } else {
                row = rows.firstRow();
            }
        } else {
            row = rows.rowFor(id);
        }

        // Row views are reused, and a view that already has a parent cannot be added again, so the
        // current row must be detached first.
        inputLayout.removeAllViews();
        if (row != null) {
            inputLayout.addView(row.label);
            inputLayout.addView(row.input);
            focusAndSelect(row.input);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ОТОБРАЖЕНИЕ СТРОКИ
    // ══════════════════════════════════════════════════════════════════════════

    public void showLine(OrderData opData, String barcode) {

        // Clearing everything first means no text, rows or date-warning acknowledgements carry
        // over from the previous line. clearRows also rewinds the row cursor.
        editBar.setText("");
        detailView.setText("");
        inputLayout.setVisibility(View.GONE);
        inputLayout.removeAllViews();
        rows.clearRows();
        currentLine = opData;

        // Set only when an order line exists. It gates the date-range display below.
        boolean haveValues  = false;
        double  price       = 0;
        double  minprice    = 0;
        double  maxprice    = 0;
        double  quant       = 0;
        double  minquant    = 0;
        double  maxquant    = 0;
        double  assortPrice = 0;
        Date    mindate     = null;
        Date    maxdate     = null;

        // ── Ошибка ────────────────────────────────────────────────────────
        if (opData == null) {
            // The unmatched barcode is shown in crimson as the only content of the detail view.
            String tpl = "<font color=#DC143C>%s</font>";
            String html = String.format(tpl, barcode);
            // On API 24 and later the flag-taking overload of Html.fromHtml is used; older
            // releases only have the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                detailView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            } else {
                detailView.setText(Html.fromHtml(html));
            }
            focusAndSelect(editBar);
            return;
        }

        // From here on the record's own barcode is used rather than the text that was searched.
        barcode = opData.record.barcode;

        // ── Значения остатков ─────────────────────────────────────────────
        if (opData.orderLine != null) {
            // opData and currentLine are the same object here. Missing or unparsable values become
            // 0, and 0 turns off the range and stock parts of the display.
            haveValues = true;
            price    = FileUtils.parseDoubleOrDefault(opData.orderLine.getAsString("price"),    0);
            minprice = FileUtils.parseDoubleOrDefault(currentLine.orderLine.getAsString("minprice"), 0);
            maxprice = FileUtils.parseDoubleOrDefault(currentLine.orderLine.getAsString("maxprice"), 0);
            quant    = FileUtils.parseDoubleOrDefault(currentLine.orderLine.getAsString("quant"),    0);
            minquant = FileUtils.parseDoubleOrDefault(currentLine.orderLine.getAsString("minquant"), 0);
            maxquant = FileUtils.parseDoubleOrDefault(currentLine.orderLine.getAsString("maxquant"), 0);

            // Bounds are stored as yyyy-MM-dd. A value that throws ParseException leaves the bound
            // null, which means no bound on that side.
            try {
                String pattern = "yyyy-MM-dd";
                String sdate   = currentLine.orderLine.getAsString("mindate1");
                mindate = new SimpleDateFormat(pattern, Locale.getDefault()).parse(sdate);
            } catch (ParseException ignored) {}

            try {
                String pattern = "yyyy-MM-dd";
                String sdate   = currentLine.orderLine.getAsString("maxdate1");
                maxdate = new SimpleDateFormat(pattern, Locale.getDefault()).parse(sdate);
            } catch (ParseException ignored) {}
        }

        // ── Отображение штрих-кода в строке поиска ───────────────────────
        editBar.setText("");
        // The text is emptied and the barcode shown only as a hint, so the next scan starts from
        // an empty field.
        editBar.setHint(barcode);

        // ── Цена ──────────────────────────────────────────────────────────
        if (!flags.get(2)) {
            // Without bit 2, the price shown is the line's goods price. With bit 2, the stock price
            // is shown and the goods price is shown as the retail price.
            price = currentLine.price;
        }

        // ── Цена из ассортимента поставщика ──────────────────────────────
        if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().openDocument.get("supplier"))
                && flags.get(4)) {
            // Only the assortment price is used; the quant column is read but ignored. assortPrice
            // stays 0 when there is no row or the price does not parse.
            ContentValues v = PurchaseDatabase.getInstance()
                    .rowToValues("assort", new String[]{"price","quant"},
                            "barcode=?", new String[]{barcode});
            if (v != null) {
                assortPrice = FileUtils.parseDoubleOrDefault(v.getAsString("price"), 0);
            }
        }

        // Locale.ROOT keeps a decimal point whatever the device locale. For example a price of
        // 12.5 renders as "12.50".
        String sprice = "";
        sprice += AppEnvironment.getInstance().buildStyledText("Цена:",
                String.format(Locale.ROOT, "%.2f", price), null, "big", true, false);

        // Under bit 2 the first price is the stock price, so the line's goods price is added as
        // the retail price.
        if (flags.get(2)) {
            sprice += AppEnvironment.getInstance().buildStyledText("Цена розн.:",
                    String.format(Locale.ROOT, "%.2f", currentLine.price), null, "big", true, false);
        }

        // ── Диапазон цены ────────────────────────────────────────────────
        if (minprice > 0 || maxprice > 0) {
            // Shown when either bound is positive. For example min 10 and max 0 render as " (10.00
            // - 0.00)".
            String smp = String.format(Locale.ROOT, " <font color=red><b> (%.2f - %.2f)</b></font>",
                    minprice, maxprice);
            sprice += smp;
        }

        sprice += "<br>";

        // ── Количество ────────────────────────────────────────────────────
        String squant = String.format(Locale.ROOT, "%.3f", currentLine.countedQuantity);
        // Counted quantity comes first and the stock quantity follows when it is non-zero. For
        // example counted 2 with stock 15 renders as "2.000 / 15.000".
        if (quant != 0) {
            String sq = String.format(Locale.ROOT, " / %.3f", quant);
            squant += sq;
        }

        // ── Диапазон количества ──────────────────────────────────────────
        if (minquant > 0 || maxquant > 0) {
            // The quantity range in red, shown under the same rule as the price range.
            String smq = String.format(Locale.ROOT, " <font color=red> [%.3f - %.3f]</font>",
                    minquant, maxquant);
            squant += smq;
        }

        // The summary continues from the price line, so the order is price, quantity, dates, name
        // and then extras.
        String squantprice = sprice;
        squantprice += AppEnvironment.getInstance().buildStyledText("Кол-во:", squant, null, "big", true, false);
        squantprice += "<br>";

        // ── Диапазон срока ────────────────────────────────────────────────
        if (haveValues && (mindate != null || maxdate != null)) {
            // A missing bound renders as an empty side, for example " [ - 31/12/25]" when only the
            // upper bound exists. The label is the Date 1 alias.
            String sdm = "";
            if (mindate != null)
                sdm = new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(mindate);
            String sdx = "";
            if (maxdate != null)
                sdx = new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(maxdate);

            String sd  = String.format(Locale.ROOT, " <font color=red> [%s - %s]</font>", sdm, sdx);
            squantprice += AppEnvironment.getInstance().buildStyledText(
                    AppSettings.getInstanceOrNull().aliasDate1, sd, null, "big", true, false);
            squantprice += "<br>";
        }

        // ── Статус и цвет ─────────────────────────────────────────────────
        String color = "";
        // An empty or null line color passes "" to buildStyledText.
        if (!TextUtils.isEmpty(opData.color))
            color = opData.color;

        // The line's color is used for its name and is also stored as the position color on
        // insert.
        squantprice += AppEnvironment.getInstance().buildStyledText("", opData.name.trim(), color, "big", null, null);
        squantprice += "<br>";

        // ── Доп. строки 1-5 ──────────────────────────────────────────────
        List<String> list = new ArrayList<>();
        // Extra rows 1..5 are used, so opData.fields needs at least 6 elements. Index 0 is not read
        // here.
        for (int i = 1; i <= 5; i++) {
            // Only non-empty fields are joined, trimmed, with a gray bullet between them. With
            // none, an empty <small></small> is appended.
            if (!TextUtils.isEmpty(opData.fields[i]))
                list.add(opData.fields[i].trim());
        }

        String s = String.format("<small>%s</small>", TextUtils.join("<font color=gray><b> ● </b></font>", list));
        squantprice += s;

        // Same API-level split as the error branch above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            detailView.setText(Html.fromHtml(squantprice, Html.FROM_HTML_MODE_LEGACY));
        } else {
            detailView.setText(Html.fromHtml(squantprice));
        }

        // ── Предзаполнение полей ввода ────────────────────────────────────
        if (rows.hasRow(2)) {
            // The №пп row is prefilled with the next position number for this document id. The
            // user can still change it before saving.
            long   id = Long.valueOf(AppSettings.getInstanceOrNull().openDocument.get("_id"));
            int    nn = PurchaseDatabase.getInstance().nextPosNumber(id);
            FieldRows.FieldRow npp = rows.rowFor(2);
            npp.input.setText(String.valueOf(nn));
        }

        // Prefers a positive assortment price, which can only be non-zero with a supplier and bit
        // 4. Otherwise it uses the price chosen above: the stock price under bit 2, else the goods
        // price. String.valueOf gives text such as "12.5" or "0.0".
        if (rows.hasRow(1)) {
            double p = flags.get(4) && assortPrice > 0 ? assortPrice : price;
            FieldRows.FieldRow r = rows.rowFor(1);
            r.input.setText(String.valueOf(p));
        }

        // The default is the counted quantity. Bit 5 clears it, and bits 2 plus 19 override both
        // with the stock quantity. Example: counted 3, bit 5 set, bits 2 and 19 set, stock 8 gives
        // "8.0".
        if (rows.hasRow(0)) {
            double q = currentLine.countedQuantity;
            if (flags.get(5))
                q = 0; // нулевое количество при вводе
            if (flags.get(2) && flags.get(19))
                q = quant; // с учётом остатка
            FieldRows.FieldRow r = rows.rowFor(0);
            r.input.setText(String.valueOf(q));
        }

        // Date 1 is prefilled from the scanned record's start date in the same dd/MM/yy form the
        // row validates.
        if (rows.hasRow(3) && currentLine.record.startDate != null) {
            String sm = new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(currentLine.record.startDate);
            FieldRows.FieldRow r = rows.rowFor(3);
            r.input.setText(sm);
        }

        // ── Показ зоны ввода ──────────────────────────────────────────────
        inputLayout.setVisibility(View.VISIBLE);
        // The layout was emptied above, so this shows the first row and resets the walk.
        showRow(null);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // СОХРАНЕНИЕ СТРОКИ
    // ══════════════════════════════════════════════════════════════════════════

    private boolean saveLine() {

        // Writes the current line to the pos table. It returns true when the screen may close and
        // false when a row needs correction, after showing that row. With no line there is nothing
        // to write, so it only restores the hint and reports success.
        if (currentLine == null) {
            editBar.setHint(R.string.hint_editbar);
            return true;
        }

        // posid stays 0 and create stays true unless one of the lookups below finds an existing
        // position.
        long    posid       = 0;
        boolean create      = true;

        String  supplier    = AppSettings.getInstanceOrNull().openDocument.get("supplier");

        double  price       = 0;
        double  maxquant    = 0;
        double  quantity    = 0;
        int     npp         = 0;
        Date    mindate     = null;
        Date    maxdate     = null;
        Date    date1       = null;
        Date    date2       = null;
        // The goods price is the last fallback when neither the stock nor the assortment gives a
        // price.
        double  goodsPrice  = currentLine.price;

        String  field1      = "";
        String  field2      = "";
        String  field3      = "";

        // The order line supplies the stock price, maxquant and the Date 1 bounds used in the
        // checks below.
        if (currentLine.orderLine != null) {

            price       = FileUtils.parseDoubleOrDefault(currentLine.orderLine.getAsString("price"),    0);
            maxquant    = FileUtils.parseDoubleOrDefault(currentLine.orderLine.getAsString("maxquant"), 0);

            // Same parsing and fallback to null as in showLine.
            try {
                String pattern = "yyyy-MM-dd";
                String sd1 = currentLine.orderLine.getAsString("mindate1");
                mindate = new SimpleDateFormat(pattern, Locale.getDefault()).parse(sd1);
            } catch (ParseException ignored) {}

            try {
                String pattern = "yyyy-MM-dd";
                String sd1 = currentLine.orderLine.getAsString("maxdate1");
                maxdate = new SimpleDateFormat(pattern, Locale.getDefault()).parse(sd1);
            } catch (ParseException ignored) {}
        }

        // цена из ассортимента или из товара, если не задана
        if (!(price > 0)) {
            // Used when the stock price is zero, negative or NaN. The assortment price is used
            // only with a supplier and bit 4. The fallback is the goods price. A price row, if
            // present, overrides this below.
            if (!TextUtils.isEmpty(supplier) && flags.get(4)) {
                // Looks up the assortment by the record's barcode. No row falls back to the goods
                // price, and a row with an unparsable price gives 0.
                ContentValues v = PurchaseDatabase.getInstance()
                        .rowToValues("assort", new String[]{"price","quant"},
                                "barcode=?",
                                new String[]{currentLine.record.barcode});
                if (v != null) {
                    price = FileUtils.parseDoubleOrDefault(v.getAsString("price"), 0);
                } else {
                    price = goodsPrice;
                }
            } else {
                price = goodsPrice;
            }
        }

        // Display names for the validation messages. Each falls back to a default label when its
        // alias is empty.
        String s1 = TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasDate1) ? "Дата1" : AppSettings.getInstanceOrNull().aliasDate1;
        String s2 = TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasDate2) ? "Дата2" : AppSettings.getInstanceOrNull().aliasDate2;
        String s3 = TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasField1) ? "Поле1" : AppSettings.getInstanceOrNull().aliasField1;
        String s4 = TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasField2) ? "Поле2" : AppSettings.getInstanceOrNull().aliasField2;
        String s5 = TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasField3) ? "Поле3" : AppSettings.getInstanceOrNull().aliasField3;

        // ── Чтение полей ввода ────────────────────────────────────────────
        currentRow = rows.rowFor(0);
        // Rows are read in a fixed order: quantity, №пп, price, Date 1, Date 2, then fields 1 to
        // 3. The first failure returns false and shows that row.
        if (currentRow != null) {
            String v = currentRow.input.getText().toString();
            // A lone "-" or "." is no number either.
            if (Double.isNaN(FileUtils.parseDoubleOrDefault(v, Double.NaN))) {
                Toast.makeText(ActivityDocumentEnter.this, "Не введено количество!", Toast.LENGTH_SHORT).show();
                showRow(0);
                return false;
            }
            // The text has already proved parsable above, so Double.valueOf does not throw here.
            quantity = Double.valueOf(v);

            // нулевое количество — строка не сохраняется
            if (quantity == 0 && !flags.get(14)) {
                // Without bit 14 a zero quantity writes nothing and returns true, so the screen
                // closes without a new result.
                editBar.setHint(R.string.hint_editbar);
                return true;
            }

            // контроль максимального количества
            if (flags.get(2) && flags.get(10)) {
                // currentLine.countedQuantity is what this screen shows as the quantity already
                // counted. For example, 4 already counted plus 3 entered is 7, which is rejected
                // when maxquant is 6. There is no check when maxquant is 0.
                double sum = currentLine.countedQuantity + quantity;
                // Runs only with bits 2 and 10 both set.
                if (maxquant > 0 && sum > maxquant) {
                    Toast.makeText(ActivityDocumentEnter.this, "Превышено максимальное количество!", Toast.LENGTH_SHORT).show();
                    showRow(0);
                    return false;
                }
            }
        }

        // An empty №пп is rejected. Integer.valueOf throws NumberFormatException on text that is
        // not a plain integer.
        currentRow = rows.rowFor(2);
        if (currentRow != null) {
            String v = currentRow.input.getText().toString();
            if (v.isEmpty()) {
                Toast.makeText(ActivityDocumentEnter.this, "Не введен порядковый номер!", Toast.LENGTH_SHORT).show();
                showRow(2);
                return false;
            }
            npp = Integer.valueOf(v);
        }

        // A price row overrides the price derived above, after the same parse check as quantity.
        currentRow = rows.rowFor(1);
        if (currentRow != null) {
            String v = currentRow.input.getText().toString();
            if (Double.isNaN(FileUtils.parseDoubleOrDefault(v, Double.NaN))) {
                Toast.makeText(ActivityDocumentEnter.this, "Не введена цена!", Toast.LENGTH_SHORT).show();
                showRow(1);
                return false;
            }
            price = Double.valueOf(v);
        }

        // ── Дата 1 ────────────────────────────────────────────────────────
        currentRow = rows.rowFor(3);
        // Date 1 is checked against the order line's bounds. An empty value is allowed unless
        // required.
        if (currentRow != null) {
            String dv = currentRow.input.getText().toString();

            if (!TextUtils.isEmpty(dv)) {

                // Validated against the same dd/MM/yy pattern the mask and the prefill use.
                DateValidator dv3 = new DateValidator(dv, "dd/MM/yy");
                if (!dv3.isValid()) {
                    Toast.makeText(ActivityDocumentEnter.this, "Некорректное значение " + s1, Toast.LENGTH_SHORT).show();
                    showRow(3);
                    return false;
                }
                date1 = dv3.getDate();

                // The row's value is read as flag bits. Bit 0 means the out-of-range warning was
                // already confirmed with OK for this line, so a second save accepts the same date.
                // clearRows resets it to 0.
                BitSet ds = BitSet.valueOf(new long[]{currentRow.value});

                // && binds tighter than ||, so the date fails when it is before a present mindate
                // or after a present maxdate. Both sides are parsed without a time, so a date
                // equal to a bound passes.
                if (mindate == null && maxdate == null) {
                    // диапазон дат не задан — без проверок
                } else if (mindate != null && date1.compareTo(mindate) < 0
                        || maxdate != null && date1.compareTo(maxdate) > 0) {
                    if (!ds.get(0)) {
                        AlertDialog.Builder bld = new AlertDialog.Builder(ActivityDocumentEnter.this);
                        // The dialog is modal and only OK closes it. OK sets bit 0 on currentRow,
                        // which is still the Date 1 row because this call returns false right
                        // after.
                        bld.setCancelable(false);
                        bld.setTitle("Внимание!");
                        bld.setMessage(s1 + " вне диапазона!");
                        bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                currentRow.value = 1;
                                d.cancel();
                            }
                        });
                        bld.create().show();
                        // Puts the cursor on Date 1. The next Enter walks on from there and tries
                        // to save again.
                        showRow(3);
                        return false;
                    }
                }

            } else {
                // An empty Date 1 is rejected only when document bit 21 and line flag 0 are both
                // set.
                if (flags.get(21) && currentLine.flags.get(0)) {
                    Toast.makeText(ActivityDocumentEnter.this, "Не введено " + s1, Toast.LENGTH_SHORT).show();
                    showRow(3);
                    return false;
                }
            }
        }

        // ── Дата 2 ────────────────────────────────────────────────────────
        currentRow = rows.rowFor(4);
        // Date 2 gets a format check but no range check.
        if (currentRow != null) {
            String dv = currentRow.input.getText().toString();

            if (!TextUtils.isEmpty(dv)) {

                DateValidator dv3 = new DateValidator(dv, "dd/MM/yy");
                if (!dv3.isValid()) {
                    Toast.makeText(ActivityDocumentEnter.this, "Некорректное значение " + s2, Toast.LENGTH_SHORT).show();
                    showRow(4);
                    return false;
                }
                date2 = dv3.getDate();

            } else {
                // An empty Date 2 is rejected only when document bit 22 and line flag 1 are both
                // set.
                if (flags.get(22) && currentLine.flags.get(1)) {
                    Toast.makeText(ActivityDocumentEnter.this, "Не введено " + s2, Toast.LENGTH_SHORT).show();
                    showRow(4);
                    return false;
                }
            }
        }

        // Поле 1
        currentRow = rows.rowFor(5);
        // Text fields are trimmed. Unlike the dates, either the document bit (23) or the line flag
        // (2) alone makes the field required.
        if (currentRow != null) {
            String v = currentRow.input.getText().toString().trim();
            if (TextUtils.isEmpty(v)
                    && (flags.get(23) || currentLine.flags.get(2))) {
                Toast.makeText(ActivityDocumentEnter.this, "Не введено " + s3, Toast.LENGTH_SHORT).show();
                showRow(5);
                return false;
            }
            field1 = v;
        }

        // Поле 2
        currentRow = rows.rowFor(6);
        // Same rule with document bit 24 or line flag 3.
        if (currentRow != null) {
            String v = currentRow.input.getText().toString().trim();
            if (TextUtils.isEmpty(v)
                    && (flags.get(24) || currentLine.flags.get(3))) {
                Toast.makeText(ActivityDocumentEnter.this, "Не введено " + s4, Toast.LENGTH_SHORT).show();
                showRow(6);
                return false;
            }
            field2 = v;
        }

        // Поле 3
        currentRow = rows.rowFor(7);
        // Same rule with document bit 25 or line flag 4.
        if (currentRow != null) {
            String v = currentRow.input.getText().toString().trim();
            if (TextUtils.isEmpty(v)
                    && (flags.get(25) || currentLine.flags.get(4))) {
                Toast.makeText(ActivityDocumentEnter.this, "Не введено " + s5, Toast.LENGTH_SHORT).show();
                showRow(7);
                return false;
            }
            field3 = v;
        }

        // The document id comes from the settings map. Long.valueOf throws if it is missing or not
        // numeric.
        long    id          = Long.valueOf(AppSettings.getInstanceOrNull().openDocument.get("_id"));

        // ── Ограничение количества позиций ────────────────────────────────
        if (AppEnvironment.getInstance().isActivated()) {
            // When isActivated is true and the document already has more than 10 positions,
            // nothing is written and the screen still closes.
            if (PurchaseDatabase.getInstance().countPos(id) > 10) {
                return true;
            }
        }

        // ── Поиск существующей позиции без даты ввода ─────────────────────
        if (flags.get(7)) {
            // Bit 7 reuses the newest position with this barcode whose entry time dv is null or
            // empty. The document id is formatted into the SQL, while the barcode is bound as a
            // parameter. The aggregate returns one row, so a match shows as posid > 0.
            String sql = String.format("select max(_id) id from pos where iddok=%d and barcode=? and ifnull(dv,'')=''",
                    id);
            try {
                SQLiteCursor cur = database.rawQuery(sql, new String[]{currentLine.record.barcode});
                if (cur.moveToFirst()) {
                    posid = cur.getLong(0);
                    cur.close();
                    if (posid > 0) {
                        create = false;
                    }
                }
            } catch (SQLException ex) {
                // A database error is shown in full as a long toast, and false keeps the current
                // row on screen.
                Toast.makeText(ActivityDocumentEnter.this, ex.toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // ── Поиск существующей позиции по штрих-коду ──────────────────────
        if (posid == 0 && flags.get(0)) {
            // Bit 0 reuses the newest position with this barcode regardless of dv, but only when
            // bit 7 was off or found nothing.
            String sql = String.format("select max(_id) id from pos where iddok=%d and barcode=?",
                    id);
            try {
                SQLiteCursor cur = database.rawQuery(sql, new String[]{currentLine.record.barcode});
                if (cur.moveToFirst()) {
                    posid = cur.getLong(0);
                    cur.close();
                    if (posid > 0) create = false;
                }
            } catch (SQLException ex) {
                Toast.makeText(ActivityDocumentEnter.this, ex.toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // ── Форматирование дат для БД ──────────────────────────────────────
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Dates are stored as yyyy-MM-dd HH:mm:ss in the default locale, or as "" when not
        // entered. sdv is the current time and becomes the position's entry time dv.
        String sdate1 = date1 == null ? "" : format.format(date1);
        String sdate2 = date2 == null ? "" : format.format(date2);
        String sdv    = format.format(Calendar.getInstance().getTime());

        // A new position is inserted, or the position found above is updated.
        if (create) {

            ContentValues values = new ContentValues();
            values.put("iddok",   id);
            values.put("dv",      sdv);
            values.put("barcode", currentLine.record.barcode);
            values.put("quant",   quantity);
            // quant2 records the stock quantity and is only written when an order line exists.
            if (currentLine.orderLine != null) {
                double q2 = FileUtils.parseDoubleOrDefault(currentLine.orderLine.getAsString("quant"), 0);
                values.put("quant2", q2);
            }
            values.put("price",   price);
            values.put("npp",     npp);
            values.put("comment", currentLine.comment);
            values.put("date1",   sdate1);
            values.put("date2",   sdate2);
            values.put("field1",  field1);
            values.put("field2",  field2);
            values.put("field3",  field3);
            // The line's color is also stored on the position.
            values.put("color",   currentLine.color);

            try {
                // posid becomes the new row's id and is returned in the result.
                posid = database.insert("pos", null, values);
            } catch (SQLException ex) {
                Toast.makeText(ActivityDocumentEnter.this, ex.toString(), Toast.LENGTH_LONG).show();
                return false;
            }

        } else {

            // Numbers are formatted into the SQL text with Locale.ROOT so the decimal separator is
            // a point. Quantity keeps 3 decimals (2.5 becomes 2.500) and price keeps 2, while
            // insert stores the full double. Barcode, document, quant2 and color are left
            // unchanged.
            String sql = String.format(Locale.ROOT,
                    "update pos set dv=?, quant=%.3f, npp=%d, price=%.2f, " +
                            "date1=?, date2=?, field1=?, field2=?, field3=?",
                    quantity, npp, price);
            // The order must match the placeholders: dv, date1, date2, field1, field2, field3,
            // then the optional comment.
            List<Object> args = new ArrayList<>(Arrays.asList(sdv, sdate1, sdate2, field1, field2, field3));

            // An empty comment leaves the stored one untouched. Insert always writes the comment.
            if (!TextUtils.isEmpty(currentLine.comment)) {
                sql += ", comment=?";
                args.add(currentLine.comment);
            }

            // The where clause is appended last, after the optional comment column.
            sql += String.format(" where _id=%d", posid);

            try {
                database.execSQL(sql, args.toArray());
            } catch (SQLException ex) {
                Toast.makeText(ActivityDocumentEnter.this, ex.toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Clears the line and the view so a repeated confirm cannot save it again.
        currentLine = null;
        editBar.setHint(R.string.hint_editbar);
        detailView.setText("");

        Intent ir = new Intent();
        // Returns the position id for the caller.
        ir.putExtra("id",    posid);
        ir.putExtra("newid", create);
        // The newid extra is true when a row was inserted, and false when an existing one was
        // updated.
        setResult(RESULT_OK, ir);

        return true;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ИННЕР-КЛАСС: FieldRows
    // ══════════════════════════════════════════════════════════════════════════

    private class FieldRows {

        /**
         * One input step. value holds flag bits, of which only bit 0 is used, on the Date 1 row.
         * watcher is non-null only for the date rows.
         */
        class FieldRow {
            public long               value;
            public AppCompatTextView  label;
            public AppCompatEditText  input;
            public DateMaskWatcher    watcher;
        }

        /**
         * A cursor into rowIds shared by firstRow, rowFor, nextRow and clearRows. rowFor moves it,
         * so the reads in saveLine shift it too.
         */
        private int                    rowIndex;
        /**
         * Maps a row id to its views. It has exactly the ids in rowIds.
         */
        private HashMap<Integer, FieldRow> rowMap = new HashMap<>();
        private List<Integer>          rowIds;

        /**
         * Builds views for each id in the given order. The label and the input both get the row id
         * as view id, which is how onEditorAction and showRow find the row.
         */
        FieldRows(Context context, List<Integer> ids) {

            rowIds   = ids;
            rowIndex = 0;

            for (Integer id : rowIds) {

                FieldRow r   = new FieldRow();
                r.value      = 0;
                r.label      = new AppCompatTextView(context);
                r.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                r.label.setId(id);

                r.input      = new AppCompatEditText(context);
                r.input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                // The Done action makes the keyboard report to onEditorAction, which advances the
                // walk.
                r.input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                r.input.setId(id);
                r.input.setOnEditorActionListener(ActivityDocumentEnter.this);
                r.watcher = null;

                switch (id) {

                    case 0: // количество
                        r.label.setText("Количество:");
                        // Quantity accepts signed decimals. The filter is given -999999.999 and
                        // 999999.999 as bounds and 3 as its last argument.
                        r.input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_CLASS_NUMBER);
                        r.input.setFilters(new InputFilter[]{
                                new DecimalInputFilter(-999999.999, 999999.999, 3)});
                        r.input.setEms(10);
                        break;

                    case 1: // цена
                        r.label.setText("Цена:");
                        // Price is unsigned, and its filter is given 0 and 9999999.99 as bounds
                        // and 2 as its last argument.
                        r.input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        r.input.setFilters(new InputFilter[]{
                                new DecimalInputFilter(0, 9999999.99, 2)});
                        r.input.setEms(10);
                        break;

                    case 2: // номер пп
                        r.label.setText("№пп:");
                        // №пп takes digits only, and its filter is given bounds 0 and 999.
                        r.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        r.input.setFilters(new InputFilter[]{ new DecimalInputFilter(0, 999, 0)});
                        r.input.setEms(3);
                        break;

                    case 3: // дата 1
                        r.label.setText("Дата1:");
                        if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasDate1))
                            r.label.setText(AppSettings.getInstanceOrNull().aliasDate1 + ":");
                        // Dates use a numeric keyboard with a DateMaskWatcher, which is kept in
                        // the row so clearRows can reset it.
                        r.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        r.input.setHint("ДД/ММ/ГГ");
                        r.watcher = new DateMaskWatcher(r.input, "ДДММГГ");
                        r.input.addTextChangedListener(r.watcher);
                        r.input.setEms(8);
                        break;

                    case 4: // дата 2
                        r.label.setText("Дата2:");
                        if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasDate2))
                            r.label.setText(AppSettings.getInstanceOrNull().aliasDate2 + ":");
                        // Same setup as Date 1, with the Date 2 alias.
                        r.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        r.input.setHint("ДД/ММ/ГГ");
                        r.watcher = new DateMaskWatcher(r.input, "ДДММГГ");
                        r.input.addTextChangedListener(r.watcher);
                        r.input.setEms(8);
                        break;

                    case 5: // поле 1
                        r.label.setText("Поле1:");
                        if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasField1))
                            r.label.setText(AppSettings.getInstanceOrNull().aliasField1 + ":");
                        // Free-text fields take the full width of the layout.
                        r.input.setInputType(InputType.TYPE_CLASS_TEXT);
                        r.input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;

                    case 6: // поле 2
                        r.label.setText("Поле2:");
                        if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasField2))
                            r.label.setText(AppSettings.getInstanceOrNull().aliasField2 + ":");
                        r.input.setInputType(InputType.TYPE_CLASS_TEXT);
                        r.input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;

                    case 7: // поле 3
                        r.label.setText("Поле3:");
                        if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().aliasField3))
                            r.label.setText(AppSettings.getInstanceOrNull().aliasField3 + ":");
                        r.input.setInputType(InputType.TYPE_CLASS_TEXT);
                        r.input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;
                }

                // Stored under its id, so rowFor and hasRow agree with rowIds.
                rowMap.put(id, r);
            }
        }

        /**
         * Empties every input, clears date-warning confirmations, resets the date masks and
         * rewinds the cursor to the first row.
         */
        void clearRows() {
            for (FieldRow r : rowMap.values()) {
                r.input.setText("");
                r.value = 0;
                if (r.watcher != null)
                    r.watcher.reset();
            }
            rowIndex = 0;
        }

        /**
         * Rewinds the cursor. It returns null when no rows are configured.
         */
        FieldRow firstRow() {
            rowIndex = 0;
            Integer id = rowIds.isEmpty() ? null : rowIds.get(0);
            if (id != null) return rowMap.get(id);
            return null;
        }

        /**
         * Returns null for ids not configured, which lets saveLine skip absent rows. For a present
         * id it also moves the cursor, so nextRow continues after it.
         */
        FieldRow rowFor(Integer id) {
            if (hasRow(id)) {
                rowIndex = rowIds.indexOf(id);
                return rowMap.get(id);
            }
            return null;
        }

        /**
         * A linear search of the configured ids.
         */
        boolean hasRow(Integer id) {
            return rowIds.contains(id);
        }

        FieldRow nextRow() {
            // Returns null at the last index without moving. For example with 3 rows and the
            // cursor at 2, 3 > 2 gives null, and showRow treats that as the end of the walk.
            if (rowIndex + 1 > rowIds.size() - 1) return null;
            rowIndex++;
            Integer id = rowIds.get(rowIndex);
            if (id != null) return rowMap.get(id);
            return null;
        }
    }
}
