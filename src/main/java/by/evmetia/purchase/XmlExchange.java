/*
 * Moves data between the local purchase database and XML files. exportDocuments writes each closed
 * document, with its pos rows, to its own XML file in the temp directory, passes the file to
 * uploadFile and then marks the document processed. importCatalogs reads tsd.xml, taken either
 * from a downloaded and unpacked base.zip or, in demo mode, from the app assets, and rebuilds one
 * table per catalog element inside one transaction. Both run their work in ProgressTask subclasses
 * that share the database handle taken in the constructor and report through postMessage,
 * postError and addLog. Every failure posts an error and returns false.
 */
package by.evmetia.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XmlExchange extends ExchangeManager {
    /**
     * Taken once at construction with getOrCreateInstance and shared by the export and import
     * tasks.
     */
    private SQLiteDatabase database;

    public XmlExchange(Context context) {
        super(context);
        database = PurchaseDatabase.getOrCreateInstance(context).getDatabase();
    }

    @Override
    public void exportDocuments(final Long id){
        class ExportTask extends ProgressTask {
            public ExportTask(Context context) {
                super(context);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.setCancelable(true);
                // Runs after failures too, because documents exported before an error are already
                // marked processed.
                XmlExchange.this.refreshDocuments();
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                dialog.setTitle("Обмен");
                addLog("Выгрузка документов");
                dialog.setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... unused) {
                if (AppSettings.getInstanceOrNull().dbName.trim().isEmpty()) {
                    postError("Не задан каталог обмена");
                    return false;
                }

                AppEnvironment.getInstance().clearDirectoryAt(AppEnvironment.getInstance().tempDir);

                // One-slot out parameter through which uploadFile returns its failure message.
                String[] status = new String[] {new String()};
                int recordCount = 0;

                // The left join keeps documents whose vop has no matching vop row; their empty
                // rvop then falls back to the document's own vop code.
                String query = "select dok.*, vop.rvop, vop.flags from dok left join vop on dok.vop=vop.vop where dok.closed=1";
                if (id != null){
                    query += String.format(" and dok._id=%d", id);
                } else {
                    query += " and dok.processed=0";
                }

                SQLiteCursor cursor;
                try {
                    cursor = XmlExchange.this.database.rawQuery(query, null);
                } catch (SQLException ex) {
                    postError(ex.getMessage());
                    return false;
                }

                // A null cursor or an empty result skips the loop and finishes successfully with a
                // count of 0.
                if (cursor != null){
                if ( cursor.moveToFirst() ){

                    do {
                        String fileName, idDok = cursor.getString("_id", "");
                        String dv = cursor.getString("dv", "");
                        String num = cursor.getString("num", "");
                        String vop = cursor.getString("rvop", "");
                        // The exported vop is rvop when present, otherwise the document's own vop
                        // code.
                        if (vop.isEmpty()) vop = cursor.getString("vop", "");
                        String ana1 = cursor.getString("ana1", "");
                        String ana2 = cursor.getString("ana2", "");
                        String ana3 = cursor.getString("ana3", "");
                        String comment = cursor.getString("prim", "");

                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
                            // dv must match yyyy-MM-dd HH:mm:ss. A parse failure lands in the
                            // ParseException handler below and aborts the whole export.
                            Date date = format.parse(dv);
                            AppEnvironment appEnv = AppEnvironment.getInstance();
                            SimpleDateFormat reverseFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                            // The date becomes 12 digits (two-digit year, then month, day, hour,
                            // minute and second), giving a name like dok_<12
                            // digits>_P1_15_<key>.xml for vop P1 and number 15.
                            fileName = String.format("dok_%s_%s_%s_%s.xml", reverseFormat.format(date), vop, num, XmlExchange.this.getLicenseKey());
                            // Strip characters that are not allowed in file names
                            fileName = fileName.replaceAll("[\\\\/:*?\"<>|+%!@ ]", "");
                            String localName = String.format("%s%s", appEnv.tempDir, fileName);
                            Writer writer;
                            try {
                                FileOutputStream out = new FileOutputStream(localName);
                                // The UTF-8 writer matches the encoding declared by startDocument
                                // below.
                                writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                            } catch (IOException e){
                                cursor.close();
                                postError(e.toString());
                                return false;
                            }
                            XmlSerializer xmlSerializer = Xml.newSerializer();

                            try {
                                xmlSerializer.setOutput(writer);
                                xmlSerializer.startDocument("utf-8", null);
                                xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                                xmlSerializer.startTag(null, "document");
                                xmlSerializer.attribute(null, "dv", dv);
                                xmlSerializer.attribute(null, "num", num);
                                xmlSerializer.attribute(null, "vop", vop);
                                xmlSerializer.attribute(null, "ana1", ana1);
                                xmlSerializer.attribute(null, "ana2", ana2);
                                xmlSerializer.attribute(null, "ana3", ana3);
                                xmlSerializer.attribute(null, "comment", comment);
                                xmlSerializer.startTag(null, "positions");
                            } catch (IOException e){
                                cursor.close();
                                postError(e.toString());
                                return false;
                            }

                            // Positions belong to the document through iddok, which is matched
                            // against the document's _id.
                            String positionQuery = String.format("select * from pos where iddok=%s", idDok);
                            SQLiteCursor positionCursor;
                            try {
                                positionCursor = XmlExchange.this.database.rawQuery(positionQuery, null);
                            } catch (SQLException ex) {
                                postError(ex.getMessage());
                                return false;
                            }
                            if (positionCursor != null){
                                if (positionCursor.moveToFirst()){
                                    do {
                                        try {
                                            xmlSerializer.startTag(null, "position");
                                            xmlSerializer.attribute(null, "dv", positionCursor.getString("dv", ""));
                                            xmlSerializer.attribute(null, "npp", positionCursor.getString("npp", ""));
                                            xmlSerializer.attribute(null, "barcode", positionCursor.getString("barcode", ""));
                                            xmlSerializer.attribute(null, "quant", positionCursor.getString("quant", ""));
                                            xmlSerializer.attribute(null, "price", positionCursor.getString("price", ""));
                                            xmlSerializer.attribute(null, "comment", positionCursor.getString("comment", ""));
                                            xmlSerializer.attribute(null, "date1", positionCursor.getString("date1", ""));
                                            xmlSerializer.attribute(null, "date2", positionCursor.getString("date2", ""));
                                            xmlSerializer.attribute(null, "field1", positionCursor.getString("field1", ""));
                                            xmlSerializer.attribute(null, "field2", positionCursor.getString("field2", ""));
                                            xmlSerializer.attribute(null, "field3", positionCursor.getString("field3", ""));
                                            xmlSerializer.endTag(null, "position");
                                        } catch (IOException e){
                                            positionCursor.close();
                                            cursor.close();
                                            postError(e.toString());
                                            return false;
                                        }
                                    } while (positionCursor.moveToNext());
                                }
                                try {
                                    xmlSerializer.endTag(null, "positions");
                                    xmlSerializer.endTag(null, "document");
                                    xmlSerializer.endDocument();
                                    // The serializer is flushed and the writer closed so that the
                                    // file on disk is complete before uploadFile is given its
                                    // name.
                                    xmlSerializer.flush();
                                    writer.close();
                                } catch (IOException e){
                                    positionCursor.close();
                                    cursor.close();
                                    postError(e.toString());
                                    return false;
                                }
                                positionCursor.close();
                                // uploadFile signals failure by returning false, with its message
                                // in status[0].
                                if (!XmlExchange.this.uploadFile(fileName, status)){
                                    cursor.close();
                                    postError(status[0]);
                                    return false;
                                }
                            }
                        } catch (ParseException e){
                            cursor.close();
                            postError(e.toString());
                            return false;
                        }
                        try {
                            // A document is marked processed only after its upload succeeded, so a
                            // document that failed is picked up again by the next export of all
                            // documents.
                            PurchaseDatabase.getInstance().setDocProcessed(Long.valueOf(idDok), true);
                        } catch (SQLiteException e){
                            cursor.close();
                            postError(e.toString());
                            return false;
                        }

                        // Counts the documents exported and marked in this run; the total is
                        // logged at the end.
                        recordCount++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
                }
                addLog(String.format("Выгружено документов: %d", recordCount));
                addLog("Завершено");
                return true;
            }
        }

        new ExportTask(context).execute();
    }

    /**
     * With demo true, the bundled tsd.xml asset is loaded, and the unprocessed-document check, the
     * download and the unzip are all skipped.
     */
    public void importCatalogs(final Boolean clear, final Boolean demo){
        class ImportTask extends ProgressTask {
            AssetManager assets;

            public ImportTask(Context context) {
                super(context);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.setCancelable(true);
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                // The assets are fetched here, before doInBackground runs, which reads them in
                // demo mode.
                assets = XmlExchange.this.context.getAssets();
                dialog.setTitle("Обмен");
                dialog.setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... unused) {
                AppEnvironment.getInstance().clearDirectoryAt(AppEnvironment.getInstance().tempDir);
                String[] status = new String[] {new String()};

                if (!demo) {
                    if (PurchaseDatabase.getInstance().hasUnprocessedDocs()){
                        postError("Обнаружены невыгруженные документы");
                        return false;
                    }

                    postMessage("Копирование файла base.zip", true);
                    // downloadBaseZip places the archive in the temp directory, or returns false
                    // with its message in status[0].
                    if (!XmlExchange.this.downloadBaseZip(status)){
                        postError(status[0]);
                        return false;
                    }

                    String sourceName = AppEnvironment.getInstance().tempDir + "base.zip";

                    File sourceFile = new File(sourceName);
                    if (!sourceFile.exists()){
                        postError("Не найден файл base.zip");
                        return false;
                    }

                    postMessage(String.format("Распаковка файла %s", sourceFile.getName()), true);
                    ZipExtractor extractor = new ZipExtractor();
                    if (!extractor.unzip(AppEnvironment.getInstance().tempDir, "base.zip")){
                        postError(extractor.lastError);
                        return false;
                    }
                }

                // The path is built with a trailing slash, so it is valid whether or not tempDir
                // ends with one.
                String fileName = FileUtils.addTrailingSlash(AppEnvironment.getInstance().tempDir) + "tsd.xml";
                try {
                    InputStream in;
                    if (demo) {
                        postMessage("Загрузка демонстрационной базы", false);
                        in = assets.open("tsd.xml");
                    } else {
                        File file = new File(fileName);
                        if (!file.exists()){
                            postError(String.format("Не найден файл %s", fileName));
                            return false;
                        }
                        in = new FileInputStream(file);
                    }
                    postMessage("Импорт данных", true);

                    // Everything inserted for every catalog commits together further down. Early
                    // returns and exceptions all pass through the finally block, which ends the
                    // open transaction without marking it successful.
                    XmlExchange.this.database.beginTransaction();
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setIgnoringComments(true);
                    dbf.setIgnoringElementContentWhitespace(true);
                    DocumentBuilder db = dbf.newDocumentBuilder();

                    // The whole file is parsed into memory before any row is inserted, and the
                    // stream is closed right after parsing.
                    Document doc = db.parse(in);
                    in.close();
                    // Catalog elements are found at any depth and handled in document order.
                    NodeList nodeList = doc.getElementsByTagName("catalog");
                    for (int itr = 0; itr < nodeList.getLength(); itr++)
                    {
                        Element catalog = (Element) nodeList.item(itr);
                        String tableName;
                        String code = catalog.getAttribute("id");
                        // Only the id zakaz, in any letter case, maps to a different table
                        // (zayavki). Rows are still looked up by the original id, so a zakaz
                        // catalog holds zakaz elements.
                        if (code.equalsIgnoreCase("zakaz")){
                            tableName = "zayavki";
                        } else {
                            tableName = code;
                        }

                        // Recreate the table before filling it
                        if (!PurchaseDatabase.getInstance().dropTable(tableName, status)){
                            postError(status[0]);
                            return false;
                        }
                        if (!PurchaseDatabase.getInstance().createTable(tableName, status)){
                            postError(status[0]);
                            return false;
                        }

                        ContentValues contentValues = new ContentValues();
                        NodeList catalogItems = catalog.getElementsByTagName(code);
                        for (int i = 0; i < catalogItems.getLength(); i++) {
                            // Clearing the values keeps columns of the previous row out of rows
                            // that lack them.
                            contentValues.clear();
                            Node node = catalogItems.item(i);

                            // Column values come from both attributes and child elements
                            NamedNodeMap attributesMap = ((Element) node).getAttributes();
                            for (int k = 0; k < attributesMap.getLength(); k++) {
                                // Attribute names are used directly as column names.
                                contentValues.put(attributesMap.item(k).getNodeName(), attributesMap.item(k).getNodeValue());
                            }
                            if (node.hasChildNodes()) {
                                NodeList childNodes = node.getChildNodes();
                                for (int k = 0; k < childNodes.getLength(); k++) {
                                    Node currentNode = childNodes.item(k);
                                    if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                                        // Child elements are read after the attributes, so a child
                                        // with the same name wins; for example, <goods
                                        // name="a"><name>b</name></goods> stores b.
                                        contentValues.put(currentNode.getNodeName(), currentNode.getTextContent());
                                    }
                                }
                            }
                            // With CONFLICT_REPLACE, a later row with the same key replaces the
                            // earlier one.
                            XmlExchange.this.database.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }

                    XmlExchange.this.database.setTransactionSuccessful();
                    // The transaction commits here, so the inTransaction check in finally finds
                    // nothing left to end on success.
                    XmlExchange.this.database.endTransaction();

                } catch (DOMException ex) {
                    postError(ex.toString());
                    return false;
                } catch (SAXException ex) {
                    postError(ex.toString());
                    return false;
                } catch (ParserConfigurationException ex) {
                    postError(ex.toString());
                    return false;
                } catch (IOException ex) {
                    postError(ex.toString());
                    return false;
                } catch (SQLException ex) {
                    postError(ex.toString());
                    return false;
                } finally {
                    // Roll back a transaction left open by an error
                    if (XmlExchange.this.database.inTransaction()) {
                        XmlExchange.this.database.endTransaction();
                    }
                }

                addLog("Завершено");
                return true;
            }
        }

        // The call returns as soon as the import task has started; the result is shown only
        // through the task's dialog and log.
        new ImportTask(context).execute();
    }
}
