/*
 * Wraps one SQLite database, opened through the bundled sqliteX native library, that holds goods,
 * analytics, operation kinds, document headers and lines, orders and supplier assortment. Callers
 * get the shared instance from getOrCreateInstance and must call openDatabase before any query,
 * because every method reads the db field that openDatabase sets. createAllTables then builds or
 * extends the schema. Scans arrive through handleScan, which either passes them to the online
 * exchange or calls lookupItem. lookupItem matches the code against goods, applies rule bits from
 * the open document's flags, checks the assortment and order lines, totals the counted quantity
 * and hands the result to the document screen. createDocFromOrder turns the rows of one order into
 * a document header and its lines in a single transaction.
 */
package by.evmetia.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.apache.commons.collections4.ListUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Класс для работы с базой данных приложения
 */
public class PurchaseDatabase {

    // структура базы данных
    private static final String VAN = "van";
    /**
     * Table names. createTable switches on these exact strings, so each constant must equal the
     * name in its CREATE statement. Several methods also spell dok, pos, zayavki and assort
     * literally in raw SQL, so a rename has to be made in both places.
     */
    private static final String VOP = "vop";
    private static final String DOK = "dok";
    private static final String POS = "pos";
    private static final String ANA = "ana";
    private static final String GOODS = "goods";
    private static final String ORDERS = "zayavki";
    private static final String ASSORT = "assort";

    /**
     * Shared object returned by getInstance and getOrCreateInstance. lookupItem and
     * createDocFromOrder reach their nested lookups through getInstance(), not this, so those
     * lookups run on the object stored here.
     */
    private static PurchaseDatabase instance;
    /**
     * Set by openDatabase. close() checks it for null, so closing before any open does nothing.
     */
    private DatabaseOpenHelper openHelper;
    /**
     * Holds the application context when the object comes from getOrCreateInstance; openDatabase
     * passes it to the open helper.
     */
    private Context context = null;

    /**
     * Null until openDatabase succeeds. All queries read it directly or through getDatabase().
     */
    private SQLiteDatabase db;

    public PurchaseDatabase(Context context) {
        this.context = context;
        // The org.sqlite.database classes used throughout are backed by this native library, so it
        // is loaded before any database can be opened.
        System.loadLibrary("sqliteX");
    }

    /**
     * Runs one DDL statement and reports success. A "duplicate column name" error counts as
     * success, so the ALTER TABLE ADD COLUMN steps in createTable can run again against a table
     * that already has those columns. Any other SQLException returns false.
     */
    private boolean execQuietly(String sql, String[] error) {
        try {
            db.execSQL(sql);
            return true;
        } catch (SQLException error1) {
            String message = error1.toString();
            // The match ignores case, because it tests the lowercased text of the exception.
            if (message.toLowerCase().contains("duplicate column name")) {
                // ошибка дублирования поля в таблице (обычное поведение)
                return true;
            }
            // When error is null or empty, the message is dropped and only the false result
            // reports the failure.
            if (error != null && error.length > 0)
                error[0] = message;
            return false;
        }
    }

    /**
     * Получить экземпляр класс-обработчика базы данных приложения
     */
    public synchronized  static PurchaseDatabase getInstance() {
        // Returns null until getOrCreateInstance has run once.
        return instance;
    }

    /**
     * Получить или создать экземпляр класс-обработчика базы данных приложения
     */
    public synchronized static PurchaseDatabase getOrCreateInstance(Context ctx) {
        // проверяем на существование объект базы данных
        if (instance == null) {
            // Stores the application context rather than the caller's, so the singleton does not
            // hold on to an activity. Later calls ignore ctx and return the first instance.
            instance = new PurchaseDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Copies every row of sourceTableName into destinationTableName with one INSERT … SELECT,
     * limited to the columns both tables share. Each column list comes from a query with WHERE 0,
     * which returns no rows but still reports the column names. The names are lowercased before
     * intersecting, so "Barcode" and "barcode" match. Example: destination (_id, barcode, naim)
     * and source (barcode, price, naim) share barcode and naim. Table names are formatted into the
     * SQL text, not bound.
     */
    void copyTableData(String destinationTableName, String sourceTableName)  {
        SQLiteCursor t = db.rawQuery(String.format("SELECT * FROM %s WHERE 0", destinationTableName), null);
        String[] destinationFields = t.getColumnNames();
        t.close();
        List<String> dstFields = new ArrayList<String>(Arrays.asList(destinationFields));
        for (int i = 0; i < dstFields.size(); i++)  {
            String z = dstFields.get(i).toLowerCase();
            dstFields.set(i, z);
        }

        SQLiteCursor t1 = db.rawQuery(String.format("SELECT * FROM %s WHERE 0", sourceTableName), null);
        String[] sourceFields = t1.getColumnNames();
        t1.close();
        List<String>srcFields = new ArrayList<String>(Arrays.asList(sourceFields));
        for (int i = 0; i < srcFields.size(); i++)  {
            String z = srcFields.get(i).toLowerCase();
            srcFields.set(i, z);
        }

        // ListUtils.intersection keeps only the names present in both lists; its result fills both
        // the insert and the select column lists, so the two lists always line up.
        List<String> commonFields = ListUtils.intersection(dstFields, srcFields);
        String fields = TextUtils.join(",", commonFields);

        db.execSQL(String.format("insert into %s (%s) select %s from %s", destinationTableName, fields, fields, sourceTableName));
    }

    /**
     * True when at least one dok row has processed = 0. Only the presence of a first row is
     * tested; the rows themselves are not read.
     */
    boolean hasUnprocessedDocs() {
        SQLiteDatabase db = getDatabase();
        SQLiteCursor cursor = db.query(DOK, null, "processed=?", new String[]{"0"}, null, null, null);
        boolean result = cursor != null && cursor.moveToFirst();
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * A document counts as empty when it has no pos lines. If the count query yields no row, the
     * document is also reported empty.
     */
    boolean isDocEmpty(Long docId) {
        String sql = String.format("select count(*) from pos where iddok=%d", docId);
        SQLiteCursor cursor = db.rawQuery(sql, null);
        boolean result = cursor.moveToFirst() ? cursor.getInt(0) == 0 : true;
        cursor.close();
        return result;
    }

    /**
     * An empty supplier code counts as present, so lookupItem's assortment rule never rejects a
     * scan when the open document has no supplier. Otherwise the result is true only if assort
     * holds the (post, barcode) pair.
     */
    boolean hasAssortItem(String barcode, String post) {
        if (post.isEmpty())
            return true;
        String sql = "select * from assort where post=? AND barcode=?";
        SQLiteCursor cursor = db.rawQuery(sql, new String[]{post, barcode});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Gives the next line number in a document: the largest npp plus one. When the document has no
     * lines, ifnull turns the NULL maximum into 0 and the result is 1. Example: lines numbered 1,
     * 2 and 5 give 6.
     */
    int nextPosNumber(long docId) {
        String sql = String.format("select ifnull(max(npp),0)+1 from pos where iddok=%d", docId);
        SQLiteCursor cursor = getDatabase().rawQuery(sql, null);
        // Stays 1 if the query returns no cursor or no row.
        int result = 1;
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * Finds the scanned code in goods and shows the result on context, which must be an
     * ActivityDocumentEnter. Three settings are read from openDocument: "flags" is a decimal number
     * whose bits switch rules on, "_id" is the open document and "post" is the supplier. For
     * example, flags "80" is 64 + 16, which sets bits 6 and 4. A non-numeric "flags" value throws
     * NumberFormatException.
     */
    void lookupItem(Context context, PurchaseRecord record) {
        // Collects the goods data and the document-related values; on success it is passed whole
        // to showLine.
        OrderData product = new OrderData();
        product.record = record;
        String barcode = record.barcode;
        // Bit i of the parsed number becomes BitSet index i. The checks below test bits 2, 3, 4
        // and 6. Every read of openDocument goes through AppSettings.getInstanceOrNull(), so
        // settings must already be loaded when a scan reaches this method.
        BitSet flags = BitSet.valueOf(new long[]{Long.valueOf(FileUtils.getOrDefault(AppSettings.getInstanceOrNull().openDocument, "flags", "0"))});
        String currentDoc = FileUtils.getOrDefault(AppSettings.getInstanceOrNull().openDocument, "_id", "");
        String currentPost = FileUtils.getOrDefault(AppSettings.getInstanceOrNull().openDocument, "post", "");

        // Stays empty unless the matched goods row names a main barcode.
        String mainBarcode = "";

        List<String> variants = new ArrayList<String>();
        variants.add(barcode);
        // если код точно из 8 или 13 знаков, добавим код с вырезанной последней цифрой
        if (record.barcode.length() == 8 || record.barcode.length() == 13) {
            // Example: scanning "12345670" also searches "1234567", so an item stored without the
            // scanned code's final digit still matches.
            String potentialBarcode = record.barcode.substring(0, record.barcode.length() - 1);
            variants.add(potentialBarcode);
        }
        // Builds one placeholder per candidate, for example "?,?" for two. If both candidates
        // match, only the first row returned is used; without ORDER BY, SQLite does not fix which
        // row that is.
        String sql = String.format("select * from goods where barcode in (%s)", TextUtils.join(",", Collections.nCopies(variants.size(), "?")));
        SQLiteCursor cursor = getDatabase().rawQuery(sql, variants.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            // The stored barcode replaces the scanned one, so a match on the shortened code
            // changes record.barcode.
            record.barcode = cursor.getString("barcode", "");
            // Read now but applied only after the cursor is closed, so it overrides whichever
            // candidate matched.
            mainBarcode = cursor.getString("main_barcode", "");
            product.name = cursor.getString("naim", "");
            product.fields[1] = cursor.getString("fld1", "");
            product.fields[2] = cursor.getString("fld2", "");
            product.fields[3] = cursor.getString("fld3", "");
            product.fields[4] = cursor.getString("fld4", "");
            product.fields[5] = cursor.getString("fld5", "");
            product.price = cursor.getDouble("price");
            product.quantity = cursor.getDouble("quant");
            product.color = cursor.getString("color", "");
            product.ticketData = cursor.getString("ticket_data", "");
            product.flagsValue = cursor.getLong("flags");
            // The goods flags are kept both as the raw number, which saveGoods writes back, and as
            // a BitSet for bit tests.
            product.flags = BitSet.valueOf(new long[]{product.flagsValue});
        } else {
            // нет в базе номенклатуры но есть настройка, разрешающая показывать
            if (flags.get(6))
                product.name = record.barcode;
            else {
                // Closed here because this branch returns early. The other paths close the cursor
                // after the if/else.
                cursor.close();
                ((ActivityDocumentEnter) context).showLine(null, String.format("%s<br>Код не найден", record.barcode));
                // звук
                AppEnvironment.getInstance().playSound(R.raw.goodnotfound);
                // No product is shown; showLine receives only the not-found message.
                return;
            }
        }
        cursor.close();

        // если у товара задан основной штрихкод, используем его
        if (!mainBarcode.isEmpty())
            product.record.barcode = mainBarcode;

        // если открыт документ, загрузим количество
        if (!currentDoc.isEmpty()) {
            // проверим товар на наличие в ассортименте поставщика
            boolean assortExists = getInstance().hasAssortItem(product.record.barcode, currentPost);
            // проверка на наличие в заказе
            boolean zakazExists = AppSettings.getInstanceOrNull().orderLines.containsKey(product.record.barcode);
            // по флагу, если нет в ассорт, ругаемся
            if (flags.get(4) && !assortExists) {
                ((ActivityDocumentEnter) context).showLine(null, "Товар отсутствует в ассортименте поставщика");
                // звук
                AppEnvironment.getInstance().playSound(R.raw.notinassort);
                // A rejected scan never reaches showLine(product, …), so the screen shows only the
                // message. The check uses the barcode after any main-barcode replacement.
                return;
            }

            // по флагам, если нет в заказе, ругаемся
            if (flags.get(2) && flags.get(3) && !zakazExists) {
                ((ActivityDocumentEnter) context).showLine(null, "Товар отсутствует в заказе");
                AppEnvironment.getInstance().playSound(R.raw.notinzakaz);
                // Reached only when bits 2 and 3 are both set and the barcode has no order line.
                // Either bit alone does not reject the scan.
                return;
            }

            // проверка пройдена, отображаем нужные данные
            if (zakazExists && AppSettings.getInstanceOrNull().orderLines.containsKey(product.record.barcode))
                product.orderLine = AppSettings.getInstanceOrNull().orderLines.get(product.record.barcode);
            // Sums every pos row of the open document for this barcode, so repeated scans stored
            // as separate lines show as one total. comment is an ungrouped column in an aggregate,
            // so SQLite takes it from one of the summed rows. currentDoc must parse as a long, or
            // Long.valueOf throws NumberFormatException.
            String sql2 = String.format("select comment, sum(quant) quant from pos where iddok=%d and barcode=?", Long.valueOf(currentDoc));
            SQLiteCursor t = db.rawQuery(sql2, new String[]{product.record.barcode});
            // An aggregate without GROUP BY always returns one row, so this branch also runs when
            // no line matches; the sum is then NULL.
            if (t.moveToFirst()) {
                product.countedQuantity = t.getDouble("quant");
                product.comment = t.getString("comment", "");
            }
            t.close();
        }

        ((ActivityDocumentEnter) context).showLine(product, null);
    }

    /**
     * Adds ".db" unless the path already ends with it: "store" opens "store.db", and "store.db" is
     * used as given. On SQLiteException the message goes into error[0] when error is non-null. In
     * that case openHelper has already been replaced, while db keeps its previous value.
     */
    boolean openDatabase(String filePath, String[] error) {
        try {
            String databaseName = filePath.endsWith(".db") ? filePath : filePath + ".db";
            openHelper = new DatabaseOpenHelper(context, databaseName);
            db = openHelper.getWritableDatabase();
        } catch (SQLiteException error1) {
            if (error != null)
                error[0] = error1.toString();
            return false;
        }
        // Registered on every successful open, because SQLite custom functions belong to a
        // connection. After this, SQL run on db can call _lower(x).
        db.addCustomFunction("_lower", 1, lowerCaseFunction);

        return true;
    }

    /**
     * Entry point for a scanned or keyed code. The online exchange loads the product only when
     * online mode is on, a document is open and bit 8 of its flags is set; otherwise lookupItem
     * searches the local goods table. Example: flags "256" sets only bit 8, so with a document
     * open and online mode on, the scan goes online.
     */
    void handleScan(final PurchaseRecord record, boolean isKey, final Context context) {
        BitSet flags = BitSet.valueOf(new long[]{Long.valueOf(FileUtils.getOrDefault(AppSettings.getInstanceOrNull().openDocument, "flags", "0"))});
        String currentDoc = FileUtils.getOrDefault(AppSettings.getInstanceOrNull().openDocument, "_id", "");
        if (AppSettings.getInstanceOrNull().onlineEnable && !currentDoc.isEmpty() && flags.get(8)) {
            // если включен онлайн-режим, загрузим товар через обмен
            new OnlineExchange(context).loadProduct(record);
        } else
            lookupItem(context, record);
    }

    /**
     * Keeps only the five most recent processed documents. It counts dok rows with processed = 1
     * and deletes the surplus with the smallest dv values. Because createDocFromOrder stores dv as
     * "yyyy-MM-dd HH:mm:ss" text, which sorts in time order, the smallest values are the oldest.
     * This statement touches only dok rows.
     */
    void trimProcessedDocs() {
        SQLiteDatabase db = getDatabase();
        SQLiteCursor cursor = db.query(DOK, new String[]{"count(*)"}, "processed=?", new String[]{"1"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int proceeded = cursor.getInt(0);
            cursor.close();
            // Example: 8 processed documents give toDelete = 3, so the three earliest by dv are
            // removed; 5 or fewer give 0 and nothing runs.
            int toDelete = proceeded > 5 ? proceeded - 5 : 0;
            if (toDelete > 0) {
                getDatabase().execSQL(String.format("DELETE FROM dok WHERE _id IN (SELECT _id FROM dok WHERE processed=1 ORDER BY dv LIMIT %d)", toDelete));
            }
        }
    }

    /**
     * Writes 1 or 0 into processed for one dok row. Rows at 1 become candidates for
     * trimProcessedDocs; rows at 0 are what hasUnprocessedDocs looks for.
     */
    void setDocProcessed(Long docId, boolean isProcessed) {
        ContentValues update = new ContentValues();
        update.put("processed", isProcessed ? 1 : 0);
        SQLiteDatabase db = getDatabase();
        db.update(DOK, update, "_id=?", new String[]{String.valueOf(docId)});
    }

    /**
     * Upserts a goods row keyed by barcode. With CONFLICT_IGNORE, the insert returns -1 when the
     * unique index goods_barcode already holds the barcode, and the same values then overwrite
     * that row. On SQLiteException the message goes into error[0] and false is returned. If the
     * second write fails, the first row stays saved.
     */
    boolean saveGoods(OrderData product, Object[] error) {
        String barcode = product.record.barcode;
        String mainBarcode = product.mainBarcode;

        ContentValues goodsData = new ContentValues();
        goodsData.put("barcode", barcode);
        goodsData.put("naim", product.name);
        goodsData.put("price", product.price);
        goodsData.put("quant", product.quantity);
        goodsData.put("fld1", product.fields[1]);
        goodsData.put("fld2", product.fields[2]);
        goodsData.put("fld3", product.fields[3]);
        goodsData.put("fld4", product.fields[4]);
        goodsData.put("fld5", product.fields[5]);
        goodsData.put("weight", product.weight);
        goodsData.put("main_barcode", mainBarcode);
        goodsData.put("color", product.color);
        goodsData.put("ticket_data", product.ticketData);
        goodsData.put("flags", product.flagsValue);
        try {
            long itemId = db.insertWithOnConflict(GOODS, null, goodsData, SQLiteDatabase.CONFLICT_IGNORE);
            if (itemId == -1) // если не добавлено, значит есть строка
                db.update(GOODS, goodsData, "barcode=?", new String[]{barcode});
        } catch (SQLiteException error1) {
            error[0] = error1.toString();
            return false;
        }

        // When a main barcode exists, a second row is stored under it with main_barcode cleared. A
        // lookup by either code then finds the item, and the main row does not point further. The
        // same goodsData is reused, with only barcode and main_barcode replaced.
        if (!mainBarcode.isEmpty()) {
            // добавим запись и для основного штрихкода
            goodsData.put("barcode", mainBarcode);
            goodsData.put("main_barcode", "");
            try {
                long itemId = db.insertWithOnConflict(GOODS, null, goodsData, SQLiteDatabase.CONFLICT_IGNORE);
                if (itemId == -1) // если не добавлено, значит есть строка
                    db.update(GOODS, goodsData, "barcode=?", new String[]{mainBarcode});
            } catch (SQLiteException error1) {
                error[0] = error1.toString();
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike hasAssortItem, a null or empty supplier gives false here. Otherwise the result is
     * true when assort has at least one row for the supplier.
     */
    boolean hasAssortForPost(String post) {
        if (TextUtils.isEmpty(post))
            return false;
        // есть ли ассортимент у поставщика
        String sql = "select count(*) from assort where post=?";
        SQLiteCursor cursor = db.rawQuery(sql, new String[]{post});
        boolean result = cursor.moveToFirst() ? cursor.getInt(0) > 0 : false;
        cursor.close();
        return result;
    }

    /**
     * Closes only through the helper; the db field keeps its reference afterwards.
     */
    public void close() {
        if (openHelper != null)
            openHelper.close();
    }

    /**
     * Builds or extends each table in a fixed order and stops at the first failure, with its
     * message in error[0]. Trimming runs last because it queries dok.processed, which exists only
     * once the DOK step has succeeded.
     */
    boolean createAllTables(String[] error) {
        if (!createTable(GOODS, error))
            return false;
        if (!createTable(ANA, error))
            return false;
        if (!createTable(VAN, error))
            return false;
        if (!createTable(VOP, error))
            return false;
        if (!createTable(DOK, error))
            return false;
        if (!createTable(POS, error))
            return false;
        if (!createTable(ORDERS, error))
            return false;
        if (!createTable(ASSORT, error))
            return false;

        try {
            // кое что почистим
            trimProcessedDocs();
        } catch (SQLiteException error1) {
            // Here error is written without a null check, unlike in execQuietly.
            error[0] = error1.toString();
            return false;
        }
        return true;
    }

    @Override
    protected void finalize() {
        // Closes the helper when the object is collected. The instance held in the static field
        // stays reachable, so this does not run for it while the field holds it.
        close();
    }

    /**
     * Builds a document from all zayavki rows with the given number. Returns 0, with a message in
     * error[0], when the order is not found, defDocVop is empty or has no vop row, or the order
     * has no supplier. Otherwise it inserts the header and its lines, marks the order rows
     * processed, and returns the new dok _id.
     */
    long createDocFromOrder(String orderNumber, String[] error) {
        ContentValues dokData = new ContentValues();
        // group by 1 collapses the order's lines into one row, so num and post come from one of
        // them. The header takes its vop from settings and its dv from the clock, not from this
        // row.
        String sql = "select num, vop, dv, post from zayavki where num=? group by 1";
        SQLiteCursor cursor = db.rawQuery(sql, new String[]{orderNumber});
        String defaultDocVop = "";
        String postAna = "";
        if (cursor != null && cursor.moveToFirst()) {
            defaultDocVop = AppSettings.getInstanceOrNull().defDocVop;
            dokData.put("vop", defaultDocVop);
            dokData.put("num", cursor.getString("num", ""));
            postAna = cursor.getString("post", "");
            dokData.put("ana1", postAna);
            // The date is stored as sortable text; trimProcessedDocs depends on this format to
            // order documents by age.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dokData.put("dv", sdf.format(new Date()));
            dokData.put("zakaz", orderNumber);
            dokData.put("closed", 0);
        }
        cursor.close();

        // getVopName with field "vop" returns the code itself when the row exists, so this acts as
        // an existence check. An empty or unknown code leaves opName empty or null.
        String opName = !TextUtils.isEmpty(defaultDocVop) ? PurchaseDatabase.getInstance().getVopName(defaultDocVop, "vop") : defaultDocVop;
        if (TextUtils.isEmpty(opName)) {
            error[0] = "Не задан вид операции!";
            return 0;
        } else if (TextUtils.isEmpty(postAna)) {
            error[0] = "Не указан поставщик!";
            return 0;
        }

        // The header insert, the line writes and the order update share this transaction. They are
        // committed at endTransaction only after setTransactionSuccessful has run.
        db.beginTransaction();
        // создаем документ с основными аналитиками
        long currentDoc = db.insert(DOK, null, dokData);

        // заполняем строчки документа
        if (!TextUtils.isEmpty(orderNumber)) {
            // Returns one row per barcode with the summed quantity. price and color are not
            // grouped, so SQLite takes them from one of that barcode's rows.
            String sql2 = String.format("SELECT "
                            + "barcode,sum(quant) as quant,price,color FROM %s WHERE num=? GROUP BY barcode",
                    ORDERS);
            SQLiteCursor t = db.rawQuery(sql2, new String[]{orderNumber});
            int count = 0;
            if (t != null && t.moveToFirst()) {
                do {
                    String barcode = t.getString("barcode", "");
                    // In a do-while, continue jumps to the moveToNext condition, so an empty
                    // barcode skips to the next row instead of ending the loop.
                    if (barcode.isEmpty())
                        continue;

                    long posId = PurchaseDatabase.getInstance().findPosId(currentDoc, barcode);
                    // dokData is reused for pos values, so it is cleared of header fields first.
                    dokData.clear();

                    double quant = t.getDouble("quant");
                    // When the barcode already has a line, only quant and quant2 are written. A
                    // new line gets iddok, barcode, both quantities, price and color, with quant2
                    // starting equal to quant.
                    if (posId > -1) {
                        dokData.put("quant", String.format("quant+%.2f", quant));
                        dokData.put("quant2", String.format("quant2+%.2f", quant));
                    } else {
                        dokData.put("iddok", currentDoc);
                        dokData.put("barcode", barcode);
                        dokData.put("quant", quant);
                        dokData.put("quant2", quant);
                        dokData.put("price", t.getDouble("price"));
                        dokData.put("color", t.getString("color", ""));
                    }
                    if (posId > -1)
                        db.update(POS, dokData, "_id=?", new String[]{String.valueOf(posId)});
                    else
                        db.insert(POS, null, dokData);

                    // While isActivated() returns true, the loop stops after ten rows have been
                    // written; otherwise every row is processed. Rows skipped for an empty barcode
                    // do not add to the count.
                    if (AppEnvironment.getInstance().isActivated()) {
                        count = count + 1;
                        if (count == 10)
                            break;
                    }

                } while (t.moveToNext());
            }
            t.close();

            // зафиксируем что заказ отработан
            String updateSql = "UPDATE zayavki SET processed=1 WHERE num=?";
            // Marks every zayavki row with this number as processed, including rows the ten-row
            // limit cut off.
            db.execSQL(updateSql, new Object[]{orderNumber});
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return currentDoc;
    }

    /**
     * Creates each table with only _id, then adds every column by ALTER TABLE. The same calls
     * therefore build a new database and add columns missing from an older one. Types and defaults
     * apply only when a column is first added; running this again never changes existing columns.
     * An unknown name matches no case, does nothing and returns true.
     */
    boolean createTable(String name, String[] error) {
        switch (name) {
            // справочник товаров
            case GOODS:
                // создаем таблицу
                if (!execQuietly("CREATE TABLE IF NOT EXISTS goods (_id INTEGER PRIMARY KEY AUTOINCREMENT);", error))
                    return false;
                // добавляем необходимые поля
                if (!execQuietly("ALTER TABLE goods ADD COLUMN barcode TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN naim TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN price REAL DEFAULT (0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN quant REAL DEFAULT (0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN reserve REAL DEFAULT (0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN weight TEXT DEFAULT (0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN fld1 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN fld2 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN fld3 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN fld4 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN fld5 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN image TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN main_barcode TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN color TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN ticket_data TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN flags INTEGER DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN inpack REAL DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN unit TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN assort TEXT DEFAULT (0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN country TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN docQuantity REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE goods ADD COLUMN docComment TEXT DEFAULT ('');", error))
                    return false;

                // This unique index is what makes saveGoods' CONFLICT_IGNORE insert return -1 for
                // an existing barcode. If the table already holds duplicate barcodes, creating the
                // index fails and createTable returns false.
                if (!execQuietly("CREATE UNIQUE INDEX IF NOT EXISTS goods_barcode ON goods (barcode);", error))
                    return false;
                if (!execQuietly("CREATE INDEX IF NOT EXISTS goods_naim ON goods (naim ASC);", error))
                    return false;
                break;
            // справочник аналитик
            case ANA:
                // создаем таблицу
                if (!execQuietly("CREATE TABLE IF NOT EXISTS ana (_id INTEGER PRIMARY KEY AUTOINCREMENT);", error))
                    return false;
                // добавляем необходимые поля
                if (!execQuietly("ALTER TABLE ana ADD COLUMN ana TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE ana ADD COLUMN naim TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE ana ADD COLUMN fld1 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE ana ADD COLUMN fld2 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE ana ADD COLUMN fld3 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE ana ADD COLUMN ticket TEXT DEFAULT ('');", error))
                    return false;

                // One row per ana code, so getAnaField and getAnaFields match at most one row.
                if (!execQuietly("CREATE UNIQUE INDEX IF NOT EXISTS ana_ana ON ana (ana);", error))
                    return false;
                if (!execQuietly("CREATE INDEX IF NOT EXISTS ana_naim ON ana (naim ASC);", error))
                    return false;
                break;
            // справочник van
            case VAN:
                // создаем таблицу
                if (!execQuietly("CREATE TABLE IF NOT EXISTS van (_id INTEGER PRIMARY KEY AUTOINCREMENT);", error))
                    return false;
                // добавляем необходимые поля
                if (!execQuietly("ALTER TABLE van ADD COLUMN van TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE van ADD COLUMN naim TEXT DEFAULT ('');", error))
                    return false;

                // создаем требуемые индексы
                if (!execQuietly("CREATE UNIQUE INDEX IF NOT EXISTS van_van ON van (van);", error))
                    return false;
                break;
            // виды операций
            case VOP:
                // создаем таблицу
                if (!execQuietly("CREATE TABLE IF NOT EXISTS vop (_id INTEGER PRIMARY KEY AUTOINCREMENT);", error))
                    return false;
                // добавляем необходимые поля
                if (!execQuietly("ALTER TABLE vop ADD COLUMN vop TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE vop ADD COLUMN rvop TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE vop ADD COLUMN naim TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE vop ADD COLUMN van1 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE vop ADD COLUMN van2 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE vop ADD COLUMN van3 TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE vop ADD COLUMN flags INTEGER DEFAULT (0);", error))
                    return false;

                // создаем требуемые индексы
                if (!execQuietly("CREATE UNIQUE INDEX IF NOT EXISTS vop_vop ON vop (vop);", error))
                    return false;
                break;
            // шапки документов
            case DOK:
                // создаем таблицу
                if (!execQuietly("CREATE TABLE IF NOT EXISTS dok (_id INTEGER PRIMARY KEY AUTOINCREMENT);", error))
                    return false;
                // добавляем необходимые поля
                if (!execQuietly("ALTER TABLE dok ADD COLUMN dv TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE dok ADD COLUMN num TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE dok ADD COLUMN vop TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE dok ADD COLUMN ana1 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE dok ADD COLUMN ana2 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE dok ADD COLUMN ana3 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE dok ADD COLUMN closed INTEGER DEFAULT(0);", error))
                    return false;
                // Read by hasUnprocessedDocs and trimProcessedDocs and written by setDocProcessed.
                if (!execQuietly("ALTER TABLE dok ADD COLUMN processed INTEGER DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE dok ADD COLUMN prim TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE dok ADD COLUMN zakaz TEXT DEFAULT('');", error))
                    return false;
                break;
            // строки документов
            case POS:
                // создаем таблицу
                if (!execQuietly("CREATE TABLE IF NOT EXISTS pos (_id INTEGER PRIMARY KEY AUTOINCREMENT);", error))
                    return false;

                // добавляем необходимые поля
                if (!execQuietly("ALTER TABLE pos ADD COLUMN iddok INTEGER DEFAULT (0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN dv TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN barcode TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN part TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN quant REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN quant2 REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN price REAL DEFAULT(0);", error))
                    return false;
                // Line number within a document, computed by nextPosNumber.
                if (!execQuietly("ALTER TABLE pos ADD COLUMN npp INTEGER DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN comment TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN date1 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN date2 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN place TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN field1 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN field2 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN field3 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE pos ADD COLUMN color TEXT DEFAULT('');", error))
                    return false;

                break;
            // заявки
            case ORDERS:
                // создаем таблицу
                if (!execQuietly("CREATE TABLE IF NOT EXISTS zayavki (_id INTEGER PRIMARY KEY AUTOINCREMENT);", error))
                    return false;

                // добавляем необходимые поля
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN vop TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN dv TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN dateshipment TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN num TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN post TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN barcode TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN quant REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN price REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN minquant REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN maxquant REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN minprice REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN maxprice REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN mindate1 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN maxdate1 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN field1 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN field2 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN field3 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN pos_field1 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN pos_field2 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN pos_field3 TEXT DEFAULT('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN color TEXT DEFAULT('');", error))
                    return false;
                // Set to 1 for a whole order by createDocFromOrder.
                if (!execQuietly("ALTER TABLE zayavki ADD COLUMN processed INTEGER DEFAULT(0);", error))
                    return false;

                // создаем индексы
                if (!execQuietly("CREATE INDEX IF NOT EXISTS zayavki_post ON zayavki (post);", error))
                    return false;
                break;
            // справочник ассортимента
            case ASSORT:
                // создаем таблицу
                if (!execQuietly("CREATE TABLE IF NOT EXISTS assort (_id INTEGER PRIMARY KEY AUTOINCREMENT);", error))
                    return false;
                // добавляем необходимые поля
                if (!execQuietly("ALTER TABLE assort ADD COLUMN post TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE assort ADD COLUMN mainpost TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE assort ADD COLUMN barcode TEXT DEFAULT ('');", error))
                    return false;
                if (!execQuietly("ALTER TABLE assort ADD COLUMN price REAL DEFAULT(0);", error))
                    return false;
                if (!execQuietly("ALTER TABLE assort ADD COLUMN quant REAL DEFAULT(0);", error))
                    return false;

                // Allows at most one row per (supplier, barcode) pair, which hasAssortItem and
                // getAssortPrice rely on.
                if (!execQuietly("CREATE UNIQUE INDEX IF NOT EXISTS assort_k ON assort (post,barcode);", error))
                    return false;
                break;
        }
        // Also reached for names that match no case.
        return true;
    }

    boolean dropTable(String tableName, String[] error) {
        // Has no IF EXISTS, so dropping a missing table fails and the message goes through
        // execQuietly into error[0]. The name is formatted into the SQL text.
        return execQuietly(String.format("drop table %s;", tableName), error);
    }

    // пользовательская SQL-функция "_lower": приводит аргумент к нижнему регистру
    private final SQLiteDatabase.CustomFunction lowerCaseFunction = new SQLiteDatabase.CustomFunction() {
        @Override
        public String callback(String[] args) {
            // Java's toLowerCase uses the default locale and lowercases non-ASCII letters such as
            // Cyrillic, which SQLite's built-in lower() leaves unchanged by default.
            return args[0].toLowerCase();
        }
    };

    /**
     * Returns the column named by fieldTag from the ana row whose code equals anaValue. Returns
     * null when no row matches; otherwise it returns the value read with "" as the fallback.
     */
    String getAnaField(String anaValue, String fieldTag) {
        SQLiteCursor cursor = getDatabase().query(ANA, null, "ana = ?", new String[]{anaValue}, null, null, null);
        String result = null;
        if (cursor != null && cursor.moveToFirst())
            result = cursor.getString(fieldTag, "");
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Collects the non-empty fld1 to fld3 of one ana row, in order. Empty values are skipped, so
     * positions shift: "A", "", "C" give ["A", "C"]. No matching row gives an empty list.
     */
    ArrayList<String> getAnaFields(String ana) {
        String sql = String.format("SELECT fld1,fld2,fld3 FROM %s WHERE ana = ?", ANA);
        SQLiteCursor cursor = db.rawQuery(sql, new String[]{ana});
        ArrayList<String> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            for (int i = 1; i <= 3; i++) {
                String field = cursor.getString(String.format("fld%d", i), "");
                if (!TextUtils.isEmpty(field))
                    result.add(field);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the supplier price, or 0 when the supplier is empty or the pair is absent, so a
     * result of 0 does not tell these cases apart from a stored zero price.
     */
    double getAssortPrice(String barcode, String post) {
        if (post.isEmpty())
            return 0;
        String sql = "select price from assort where post=? AND barcode=?";
        SQLiteCursor cursor = db.rawQuery(sql, new String[]{post, barcode});
        double result = cursor.moveToFirst() ? cursor.getDouble("price") : 0;
        cursor.close();
        return result;
    }

    public SQLiteDatabase getDatabase() {
        // Null before openDatabase has succeeded.
        return db;
    }

    /**
     * Maps lowercased column names to values of the requested dok columns; passing null for fields
     * selects every column. A missing id gives an empty map.
     */
    HashMap<String, String> getDocRow(long docId, String[] fields) {
        HashMap<String, String> result = new HashMap<>();
        SQLiteCursor cursor = getDatabase().query(DOK, fields, "_id = ?", new String[]{String.valueOf(docId)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    result.put(cursor.getColumnName(i).toLowerCase(), cursor.getString(i));
                }
            }
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Returns -1 when the document has no line with this barcode; createDocFromOrder uses that
     * value to choose between update and insert. If several lines match, the first one returned is
     * used.
     */
    long findPosId(long docId, String barcode) {
        long result = -1;
        SQLiteCursor cursor = getDatabase().query(POS, new String[]{"_id"},
                "iddok = ? and barcode = ?",
                new String[]{String.valueOf(docId), barcode}, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            result = cursor.getLong(0);
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Counts the same rows that isDocEmpty tests, returning 0 when the query yields no row.
     */
    int countPos(Long docId) {
        String sql = String.format("select count(*) from pos where iddok=%d", docId);
        SQLiteCursor cursor = db.rawQuery(sql, null);
        int result = 0;
        if (cursor.moveToFirst())
            result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Returns the first of ana1 to ana3, uppercased, whose text starts with the postVan setting,
     * ignoring case. Example: postVan "p" and ana2 "P123" give "P123" when ana1 does not match. An
     * empty postVan matches any value, so ana1 is returned. Returns "" when nothing matches.
     */
    String getAnaForDoc(long docId) {
        HashMap<String, String> row = getDocRow(docId, new String[]{"ana1", "ana2", "ana3"});
        for (int i = 1; i <= 3; i++) {
            String ana = row.get(String.format("ana%d", i));
            if (ana.toUpperCase().startsWith(AppSettings.getInstanceOrNull().postVan.toUpperCase())) {
                return ana.toUpperCase();
            }
        }
        return "";
    }

    /**
     * Maps each van code to its naim for every row of van.
     */
    HashMap<String, String> getVanMap() {
        HashMap<String, String> result = new HashMap<>();
        SQLiteCursor cursor = getDatabase().query(VAN, new String[]{"van", "naim"},
                null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                result.put(cursor.getString("van", ""), cursor.getString("naim", ""));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Maps each operation code to its naim for every row of vop.
     */
    HashMap<String, String> getVopMap() {
        HashMap<String, String> result = new HashMap<>();
        SQLiteCursor cursor = getDatabase().query(VOP, new String[]{"vop", "naim"}, null, null, null, null, "naim", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                result.put(cursor.getString("vop", ""), cursor.getString("naim", ""));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Reads the header-level field1 to field3 of an order. GROUP BY num returns one row, taken
     * from one of the order's lines. Empty values are skipped, so positions shift as in
     * getAnaFields.
     */
    ArrayList<String> getOrderFields(String num) {
        String sql = String.format("SELECT field1, field2, field3 FROM %s WHERE num = ? GROUP BY num", ORDERS);
        SQLiteCursor cursor = db.rawQuery(sql, new String[]{num});
        ArrayList<String> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            for (int i = 1; i <= 3; i++) {
                String field = cursor.getString(String.format("field%d", i), "");
                if (!TextUtils.isEmpty(field))
                    result.add(field);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Copies the first matching row into ContentValues, choosing the put by each column's storage
     * type. NULL columns match no case and are left out, so their keys are absent rather than
     * null. Returns null when no row matches.
     */
    ContentValues rowToValues(String table, String[] cols, String filter, String[] filterArgs) {
        SQLiteCursor cursor = getDatabase().query(table, cols, filter, filterArgs, null, null, null);
        ContentValues result = null;
        if (cursor != null && cursor.moveToFirst()) {
            result = new ContentValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        result.put(cursor.getColumnName(i), cursor.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        result.put(cursor.getColumnName(i), cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        result.put(cursor.getColumnName(i), cursor.getString(i, ""));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        result.put(cursor.getColumnName(i), cursor.getBlob(i));
                        break;
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Same pattern as getAnaField on van: fieldTag picks the column, and the result is null when
     * the code has no row.
     */
    String getVanName(String vanValue, String fieldTag) {
        SQLiteCursor cursor = getDatabase().query(VAN, null, "van = ?", new String[]{vanValue}, null, null, null);
        String result = null;
        if (cursor != null && cursor.moveToFirst())
            result = cursor.getString(fieldTag, "");
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Same pattern on vop. Asking for "vop" returns the code itself, which createDocFromOrder uses
     * to check that the code exists.
     */
    String getVopName(String vopValue, String fieldTag) {
        SQLiteCursor cursor = getDatabase().query(VOP, null, "vop = ?", new String[]{vopValue}, null, null, null);
        String result = null;
        if (cursor != null && cursor.moveToFirst())
            result = cursor.getString(fieldTag, "");
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Maps each barcode of one order to its selected columns as strings, with lowercased names;
     * there is one entry per barcode. quant is the sum over that barcode's rows, and the other
     * columns come from one of those rows. An unknown order gives an empty map.
     */
    HashMap<String, ContentValues> getOrderLines(String num) {
        HashMap<String, ContentValues> result = new HashMap<>();
        String sql = String.format("SELECT "
                        + "dateshipment,barcode,sum(quant) as quant,price,minquant,maxquant,"
                        + "minprice,maxprice,mindate1,maxdate1,field1,field2,field3,pos_field1,pos_field2,pos_field3,color "
                        + "FROM %s WHERE num=? GROUP BY barcode",
                ORDERS);
        SQLiteCursor cursor = getDatabase().rawQuery(sql, new String[]{num});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    values.put(cursor.getColumnName(i).toLowerCase(), cursor.getString(i));
                }
                result.put(cursor.getString("barcode", ""), values);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Open helper at schema version 3 whose create and upgrade hooks do nothing; createAllTables
     * builds the schema instead.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {
        public DatabaseOpenHelper(Context ctx, String databaseName) {
            super(ctx, databaseName, null, 3);
            // Creates the file through the platform Context.openOrCreateDatabase and closes it at
            // once, so the file already exists when the helper opens it.
            ctx.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null).close();
        }

        /**
         * The tables are not built here, so a fresh file stays without tables until
         * createAllTables runs.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // стандартное поведение при создании базы отменено
        }

        /**
         * Raising the version passed to super runs this empty method, so schema changes have to go
         * into createTable.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }
}
