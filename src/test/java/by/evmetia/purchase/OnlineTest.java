/*
 * Runs the online features against an OfficeServer started in @Before on a free local port, with
 * its own copy of the app's tsd.db and a users file holding one login. Tests log in through the
 * online icon's dialog with login, scan in an ActivityDocumentEnter built by onlineDocument, send
 * a document, or import the database. They then check the progress dialog, toasts, the app's
 * tables, and the server's tables read over JDBC. @After closes the server, and the timeout test
 * points the port setting at raw sockets that never answer properly.
 */
package by.evmetia.purchase;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import office.OfficeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online exchange against the office server stand-in on 127.0.0.1. */
public class OnlineTest extends AppTest {
    private OfficeServer server;
    /**
     * The server's database file; sql and serverValue open it with the sqlite JDBC driver, so
     * tests can seed it and read it directly.
     */
    private File data;

    @Before
    public void officeServer() throws Exception {
        File folder = Files.createTempDirectory("office").toFile();
        data = new File(folder, "tsd.db");
        // The copy is made before the insert below, so 4601234567890 exists only on the server and
        // the app has to fetch it online.
        Files.copy(new File(AppEnvironment.getInstance().databaseDir + "tsd.db").toPath(), data.toPath());
        sql("insert into goods (barcode, naim, price, quant, flags) values ('4601234567890', 'Сахар 1 кг', 2.3, 500, 0)");
        File users = new File(folder, "users.properties");
        // A single login, kladovshik with password 12345; 54321 serves as the wrong password in
        // the tests.
        Files.write(users.toPath(), "kladovshik=12345\n".getBytes());
        // Port 0 lets the system choose a free port, and the port setting below takes whatever
        // getPort reports.
        server = new OfficeServer(0, data, users).start();
        setting(key(R.string.pref_ONLINE_ENABLE), true);
        setting(key(R.string.pref_ONLINE_SERVER), "127.0.0.1");
        setting(key(R.string.pref_ONLINE_PORT), server.getPort());
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private void sql(String statement) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data.getPath())) {
            db.createStatement().execute(statement);
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query finds no row.
     */
    private String serverValue(String query) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data.getPath())) {
            ResultSet row = db.createStatement().executeQuery(query);
            return row.next() ? row.getString(1) : null;
        }
    }

    /** Types into the login dialog that the online icon opens and presses OK. */
    private void login(String user, String password) {
        main.onlineIcon.performClick();
        idle();
        // The login dialog is taken as the latest dialog, so it must be read right after the icon
        // click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.uid)).setText(user);
        ((EditText) dialog.findViewById(R.id.pwd)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the message of the latest dialog, which is the progress dialog of the last online
     * operation.
     */
    private static String progress() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /**
     * Opens a fresh entry screen on a document made from order 102, with flags 1 + 256 = 257 and
     * no order lines loaded.
     */
    private ActivityDocumentEnter onlineDocument() {
        setting(key(R.string.pref_GENERAL_DEFDOCVOP), "ПРИХОД");
        long id = PurchaseDatabase.getInstance().createDocFromOrder("102", new String[1]);
        AppSettings settings = AppSettings.getInstanceOrNull();
        settings.openDocument.put("_id", String.valueOf(id));
        settings.openDocument.put("flags", String.valueOf(1 + 256));
        settings.orderLines.clear();
        return Robolectric.buildActivity(ActivityDocumentEnter.class).setup().get();
    }

    /**
     * Types the code, presses Done, and returns the detail text, where either the found name or an
     * error appears.
     */
    private static String scan(ActivityDocumentEnter screen, String code) {
        EditText bar = screen.findViewById(R.id.editBar);
        bar.setText(code);
        bar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
        return ((TextView) screen.findViewById(R.id.detail)).getText().toString();
    }

    @Test
    public void aWrongThenARightLogin() {
        // Each empty field gets its own toast; only the wrong password ends in the progress
        // dialog's message.
        login("", "12345");
        assertEquals("Не введен логин!", latestToast());
        login("kladovshik", "");
        assertEquals("Не введен пароль!", latestToast());
        login("kladovshik", "54321");
        assertTrue(progress(), progress().contains("Неверный логин или пароль"));
        // A failed login leaves the token empty and the icon on cloud_off.
        assertEquals("", AppSettings.getInstanceOrNull().onlineToken);
        assertEquals(R.drawable.ic_action_cloud_off, shadowOf(main.onlineIcon.getDrawable()).getCreatedFromResId());

        login("kladovshik", "12345");
        assertEquals("Авторизация прошла успешно!", latestToast());
        // A successful login stores a 36-character token and switches the icon to cloud_done.
        assertEquals(36, AppSettings.getInstanceOrNull().onlineToken.length());
        assertEquals(R.drawable.ic_action_cloud_done, shadowOf(main.onlineIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goodsAreLookedUpOnline() {
        login("kladovshik", "12345");
        ActivityDocumentEnter screen = onlineDocument();
        // Sugar exists only on the server, so finding it proves the online lookup, and the next
        // line shows the row is also saved into the local goods table.
        assertTrue(scan(screen, "4601234567890").contains("Сахар 1 кг"));
        assertEquals("Сахар 1 кг", query("select naim from goods where barcode='4601234567890'").getString(0));
        assertTrue(scan(screen, "000").contains("Товар 000 не найден"));
    }

    @Test
    public void anExpiredTokenIsDropped() {
        // No login is made; the token holds a value the server never issued.
        AppSettings.getInstanceOrNull().onlineToken = "stale";
        assertTrue(scan(onlineDocument(), "4601234567890").contains("Сеанс недействителен"));
        // The rejected session also clears the stored token.
        assertEquals("", AppSettings.getInstanceOrNull().onlineToken);
    }

    @Test
    public void aSilentServerTimesOutAndAClosedConnectionIsReported() throws Exception {
        // The socket is bound but never accepted, so no reply ever comes and the app's read times
        // out.
        try (ServerSocket silent = new ServerSocket(0)) {
            setting(key(R.string.pref_ONLINE_PORT), silent.getLocalPort());
            assertTrue(scan(onlineDocument(), "4601234567890").contains("timed out"));
        }
        // this one reads the request and closes the connection without an answer
        try (ServerSocket closing = new ServerSocket(0)) {
            // Accepts one connection, reads until a byte of value 3 or the end of the stream, then
            // closes without writing anything.
            new Thread(() -> {
                try (Socket client = closing.accept()) {
                    InputStream in = client.getInputStream();
                    for (int b = 0; b != 3 && b != -1; b = in.read()) ;
                } catch (IOException ignored) {
                }
            }).start();
            setting(key(R.string.pref_ONLINE_PORT), closing.getLocalPort());
            assertTrue(scan(onlineDocument(), "4601234567890").contains("Нет ответа от сервера"));
        }
    }

    @Test
    public void aSentDocumentIsUploadedAndProcessed() throws Exception {
        login("kladovshik", "12345");
        setting(key(R.string.pref_GENERAL_DEFDOCVOP), "ПРИХОД");
        main.findViewById(R.id.buttonDocuments).performClick();
        ActivityDocuments documents = next(main);
        // The document is created after the list screen is open, so refreshDocuments reloads the
        // list before chooseAndAct is given row 0 and action_send.
        long id = PurchaseDatabase.getInstance().createDocFromOrder("101", new String[1]);
        documents.refreshDocuments(null);
        chooseAndAct(documents, 0, R.id.action_send);
        assertTrue(progress(), progress().contains("Успешно"));
        // The server stores the document under the login that sent it, with the order number 101
        // as num.
        assertEquals("101", serverValue("select num from received_dok where login='kladovshik'"));
        // Order 101 yields three lines; the quantity of 4810000000015 reads back from the server
        // as the string 20.0.
        assertEquals("3", serverValue("select count(*) from received_pos"));
        assertEquals("20.0", serverValue("select quant from received_pos where barcode='4810000000015'"));
        assertEquals(1, query("select processed from dok where _id=?", String.valueOf(id)).getInt(0));
    }

    @Test
    public void theDatabaseIsDownloadedIntoTheCatalogs() throws Exception {
        login("kladovshik", "12345");
        main.findViewById(R.id.buttonObmen).performClick();
        ActivityObmen exchange = next(main);
        // Import is pressed with no base.zip prepared anywhere and still completes, taking the
        // catalogs from the server's database.
        exchange.findViewById(R.id.buttonImportDb).performClick();
        idle();
        assertTrue(progress(), progress().contains("Завершено"));
        // A second login follows the import and must succeed; toasts are reset first so
        // latestToast can only report that login.
        ShadowToast.reset();
        login("kladovshik", "12345");
        assertEquals("Авторизация прошла успешно!", latestToast());
        main.findViewById(R.id.buttonGoods).performClick();
        ActivityGoods goods = next(main);
        // Seven is the six starting goods copied into the server file plus the sugar row added in
        // setup.
        assertEquals(7, goods.getListView().getCount());

        // a tsd.db that is no database is reported, and the catalogs stay
        Files.write(data.toPath(), "no database".getBytes());
        exchange.findViewById(R.id.buttonImportDb).performClick();
        idle();
        assertTrue(progress(), progress().contains("Файл tsd.db не является базой данных"));
        assertEquals(7, query("select count(*) from goods").getInt(0));

        setting(key(R.string.pref_GENERAL_DEFDOCVOP), "ПРИХОД");
        // Unlike the closed documents in ExchangeTest, this one is never marked closed, yet it
        // still counts as unsent and blocks the import.
        PurchaseDatabase.getInstance().createDocFromOrder("101", new String[1]);
        exchange.findViewById(R.id.buttonImportDb).performClick();
        idle();
        assertTrue(progress().contains("Обнаружены невыгруженные документы"));
    }
}
