/*
 * Refreshes catalog tables of the local purchase database from a base.zip archive, which is either
 * streamed over an OnlineExchange connection or copied from the purchase directory.
 * downloadDatabase starts a background ProgressTask that refuses to run while unprocessed
 * documents remain. The task clears the temp directory, places base.zip there and unzips it; if a
 * tsd.db was unpacked, it attaches that file and replaces six tables with its rows. isDatabaseFile
 * checks the file header before that attach. Every failure posts an error and ends the task with
 * false.
 */
package by.evmetia.purchase;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class OnlineDbLoader extends ExchangeManager {

    public OnlineDbLoader(Context context) {
        super(context);
    }

    /** True when the file begins with SQLite's header. */
    private static boolean isDatabaseFile(File file) {
        byte[] header = new byte[16];
        try (FileInputStream in = new FileInputStream(file)) {
            // A single read must return all 16 bytes, so a shorter file counts as not a database.
            // The comparison covers the 15 text characters and leaves the sixteenth byte, a zero
            // in the SQLite format, unchecked.
            return in.read(header) == 16 && new String(header, 0, 15).equals("SQLite format 3");
        } catch (IOException e) {
            // A missing or unreadable file also raises IOException, so it yields false instead of
            // an exception.
            return false;
        }
    }

    /**
     * When online is null or false, base.zip is copied from the purchase directory instead of
     * being requested over the network.
     */
    public void downloadDatabase(final Boolean online, final Boolean second) {
        class DownloadTask extends ProgressTask {
            public DownloadTask(Context context) {
                super(context);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Restores cancelling, which onPreExecute switches off for the duration of the
                // exchange.
                dialog.setCancelable(true);
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                dialog.setTitle("Обмен");
                dialog.setCancelable(false);

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... unused) {
                // Stops before any file is touched while documents still wait to be uploaded.
                if ( PurchaseDatabase.getInstance().hasUnprocessedDocs() ){
                    postError("Обнаружены невыгруженные документы");
                    return false;
                }

                // Emptying the temp directory first keeps a base.zip or tsd.db from an earlier run
                // from passing the existence checks further down.
                AppEnvironment.getInstance().clearDirectoryAt(AppEnvironment.getInstance().tempDir);

                if (online != null && online){
                    postMessage("Запрос On-line БД", true);

                    OnlineExchange request = new OnlineExchange(OnlineDbLoader.this.context);
                    OnlineExchange.Connection conn = request.newConnection();

                    // One-slot out parameter: requestLong stores the archive length in slot 0, and
                    // the cast to long further down depends on that value being a Long.
                    Object[] lengthHolder = new Object[1];
                    if (!request.requestLong(conn, lengthHolder)) {
                        postError(request.status);
                        return false;
                    }

                    postMessage("Чтение файла", true);
                    long length = (long) lengthHolder[0];
                    String localFileName = AppEnvironment.getInstance().tempDir + "base.zip";
                    try {
                        FileOutputStream outStream = new FileOutputStream(localFileName, false);

                        long total = 0;
                        Stopwatch watch = new Stopwatch();
                        watch.start();
                        InputStream inStream = conn.getSocket().getInputStream();
                        byte[] buffer = new byte[8192];
                        // Reading ends once the bytes written to the file equal the announced
                        // length. With a length of 0, the new empty file already matches and
                        // nothing is read.
                        while (outStream.getChannel().size() != length) {
                            // Give up when no data arrived for 10 seconds
                            if (watch.getElapsedMillis() > 10000) {
                                conn.disconnect();
                                outStream.close();
                                postError("Истекло время ожидания");
                                return false;
                            }

                            int count = inStream.read(buffer);
                            if (count > 0) {
                                // Restarting the stopwatch on every chunk makes the 10-second
                                // limit apply to each stall, not to the whole transfer.
                                watch.reset();
                                outStream.write(buffer, 0, count);
                                total += count;

                                // Percent of the announced length; for example, 4096 bytes of a
                                // 16384-byte archive gives 25.
                                postProgress((int) (total * 100 / length));
                            } else {
                                // A read of 0 or -1 (end of stream) only pauses for 50 ms and
                                // retries, so a connection that closes early ends through the
                                // timeout above.
                                Thread.sleep(50);
                            }
                        }

                        outStream.close();
                    } catch (IOException e){
                        postError(e.toString());
                        return false;
                    } catch (InterruptedException e){
                        postError(e.toString());
                        return false;
                    }
                } else {
                    postMessage("Копирование файла base.zip", true);
                    File dbFile = new File(AppEnvironment.getInstance().tempDir + "base.zip");
                    try {
                        // Any failure of the copy, including a missing source archive, is reported
                        // with the exception text.
                        FileUtils.copyFile(new File(FileUtils.addTrailingSlash(AppEnvironment.getInstance().purchaseDir) + "base.zip"), dbFile);
                    } catch (Exception ex){
                        postError(ex.toString());
                        return false;
                    }
                }

                String sourceName = AppEnvironment.getInstance().tempDir + "base.zip";

                File sourceFile = new File(sourceName);
                if (!sourceFile.exists()){
                    postError("Не найден файл base.zip");
                    return false;
                }

                if (sourceFile.exists()) {
                    postMessage(String.format("Распаковка файла %s", sourceFile.getName()), true);
                    ZipExtractor extractor = new ZipExtractor();
                    // Unpacks into the temp directory; the extractor's lastError becomes the
                    // message shown on failure.
                    if (!extractor.unzip(AppEnvironment.getInstance().tempDir, "base.zip")){
                        postError(extractor.lastError);
                        return false;
                    }

                    File tsdFile = new File(FileUtils.addTrailingSlash(AppEnvironment.getInstance().tempDir) + "tsd.db");
                    // Without a tsd.db in the archive, the import is skipped and the task still
                    // ends with true.
                    if (tsdFile.exists()) {
                        postMessage("Импорт данных", true);
                        // Attached, a file that is no database makes SQLite report the main
                        // database as damaged, and the main database is then deleted.
                        if (!isDatabaseFile(tsdFile)) {
                            postError("Файл tsd.db не является базой данных");
                            return false;
                        }

                        SQLiteDatabase database = PurchaseDatabase.getInstance().getDatabase();
                        try {
                            // Replace the catalog tables with the contents of the unpacked tsd.db
                            database.execSQL("attach database '" + FileUtils.addTrailingSlash(AppEnvironment.getInstance().tempDir) + "tsd.db' as 'tempdb'");

                            // Each table is emptied and then refilled from the attached copy under
                            // the same name.
                            database.delete("main.goods", null,null);
                            PurchaseDatabase.getInstance().copyTableData("main.goods", "tempdb.goods");

                            database.delete("main.assort", null,null);
                            PurchaseDatabase.getInstance().copyTableData("main.assort", "tempdb.assort");

                            database.delete("main.zayavki", null,null);
                            PurchaseDatabase.getInstance().copyTableData("main.zayavki", "tempdb.zayavki");

                            database.delete("main.ana", null,null);
                            PurchaseDatabase.getInstance().copyTableData("main.ana", "tempdb.ana");

                            database.delete("main.van", null,null);
                            PurchaseDatabase.getInstance().copyTableData("main.van", "tempdb.van");

                            database.delete("main.vop", null,null);
                            PurchaseDatabase.getInstance().copyTableData("main.vop", "tempdb.vop");
                            // After the copy, vop rows whose vop value is shorter than three
                            // characters are removed again.
                            database.delete("main.vop", "length(vop)<3",null);

                            // Detaching releases tsd.db and frees the tempdb alias for the next
                            // attach.
                            database.execSQL("detach database 'tempdb'");

                        } catch (SQLException ex){
                            // When the attach itself failed, there is nothing to detach.
                            try {
                                database.execSQL("detach database 'tempdb'");
                            } catch (SQLException ignored) {}
                            postError(ex.toString());
                            return false;
                        }
                    }
                }

                addLog("Завершено");
                return true;
            }
        }

        // The call returns as soon as the task has started; the outcome is reported only through
        // the task's own messages and onPostExecute.
        new DownloadTask(context).execute();
    }
}
