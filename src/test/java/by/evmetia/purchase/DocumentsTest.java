package by.evmetia.purchase;

import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.sqlite.database.sqlite.SQLiteCursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentsTest extends AppTest {
    private ActivityDocuments documents;

    @Before
    public void openDocuments() {
        setting(key(R.string.pref_GENERAL_DEFDOCVOP), "ПРИХОД");
        main.findViewById(R.id.buttonDocuments).performClick();
        documents = next(main);
    }

    private long documentFromOrder(String number) {
        shadowOf(documents).clickMenuItem(R.id.action_add);
        ActivityZakazList orders = next(documents);
        for (int i = 0; i < orders.getListView().getCount(); i++) {
            if (((SQLiteCursor) orders.getListView().getAdapter().getItem(i)).getString("num", "").equals(number)) {
                chooseAndAct(orders, i, R.id.action_done);
                break;
            }
        }
        assertTrue(orders.isFinishing());
        returnTo(documents, orders);
        return query("select max(_id) from dok").getLong(0);
    }

    private ActivityDocumentEnter open(long documentId) {
        android.widget.ListView list = documents.getDocumentList();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == documentId)
                list.performItemClick(list.getChildAt(i), i, documentId);
        return next(documents);
    }

    private static void type(ActivityDocumentEnter screen, String code) {
        EditText bar = screen.findViewById(R.id.editBar);
        bar.setText(code);
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private static String detail(ActivityDocumentEnter screen) {
        return ((TextView) screen.findViewById(R.id.detail)).getText().toString();
    }

    private static void enterQuantity(ActivityDocumentEnter screen, String quantity) {
        EditText input = (EditText) screen.inputLayout.getChildAt(1);
        input.setText(quantity);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void anOrderBecomesADocumentWithItsLines() {
        long id = documentFromOrder("101");
        SQLiteCursor dok = (query("select * from dok where _id=?", String.valueOf(id)));
        assertEquals("101", dok.getString("num", ""));
        assertEquals("ПРИХОД", dok.getString("vop", ""));
        assertEquals("ПС001", dok.getString("ana1", ""));
        assertEquals(3, query("select count(*) from pos where iddok=?", String.valueOf(id)).getInt(0));
        assertEquals(20.0, query("select quant from pos where iddok=? and barcode='4810000000015'", String.valueOf(id)).getDouble(0), 0);
        assertEquals(1, query("select min(processed) from zayavki where num='101'").getInt(0));
        assertEquals(1, documents.getDocumentList().getCount());

        // a search clears the checked order, and OK then picks none
        shadowOf(documents).clickMenuItem(R.id.action_add);
        ActivityZakazList orders = next(documents);
        orders.getListView().setItemChecked(0, true);
        search(orders, "102");
        act(orders, R.id.action_done);
        assertFalse(orders.isFinishing());
    }

    @Test
    public void withoutAnOperationTypeNoDocumentIsMade() {
        setting(key(R.string.pref_GENERAL_DEFDOCVOP), "");
        documentFromOrder("102");
        assertEquals(0, query("select count(*) from dok").getInt(0));
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).getTitle() != null);
    }

    @Test
    public void scannedGoodsAreSavedIntoTheDocumentLines() {
        setting(key(R.string.pref_GENERAL_VESTEMPLATE), "22TTTTTWWWWW+");
        setting(key(R.string.pref_SCAN_BROADCAST_ACTION), "com.example.SCAN");
        setting(key(R.string.pref_SCAN_BROADCAST_KEY), "data");
        long id = documentFromOrder("101");
        String doc = String.valueOf(id);

        // a weight barcode: prefix 22 kept, goods code 01234
        ActivityDocumentEnter screen = open(id);
        type(screen, "2201234012503");
        assertTrue(detail(screen), detail(screen).contains("Сыр весовой"));
        enterQuantity(screen, "1.25");
        assertTrue(screen.isFinishing());
        assertEquals(1.25, query("select quant from pos where iddok=? and barcode='2201234'", doc).getDouble(0), 0);

        // a scanner broadcast, with a comment
        screen = open(id);
        screen.sendBroadcast(new Intent("com.example.SCAN").putExtra("data", "4810000000022\n"));
        idle();
        assertTrue(detail(screen), detail(screen).contains("Кефир"));
        shadowOf(screen).clickMenuItem(R.id.action_comment);
        ActivityComment comment = next(screen);
        ((EditText) comment.findViewById(R.id.editComment)).setText("Мятая упаковка");
        shadowOf(comment).clickMenuItem(R.id.action_done);
        returnTo(screen, comment);
        enterQuantity(screen, "3");
        SQLiteCursor line = (query("select * from pos where iddok=? and barcode='4810000000022'", doc));
        assertEquals(3.0, line.getDouble("quant"), 0);
        assertEquals("Мятая упаковка", line.getString("comment", ""));

        // an unknown code, a code not in the order, an empty quantity
        screen = open(id);
        type(screen, "123");
        assertTrue(detail(screen).contains("Код не найден"));
        type(screen, "4810000000039");
        assertTrue(detail(screen).contains("Товар отсутствует в заказе"));
        type(screen, "4810000000015");
        enterQuantity(screen, "");
        assertEquals("Не введено количество!", latestToast());
        enterQuantity(screen, "-");
        assertEquals("Не введено количество!", latestToast());
        assertFalse(screen.isFinishing());
        // a selected quantity typed over is checked as the number it becomes
        EditText input = (EditText) screen.inputLayout.getChildAt(1);
        input.setText("500000");
        input.getText().replace(0, 6, "7");
        assertEquals("7", input.getText().toString());
        assertEquals(3, query("select count(*) from pos where iddok=?", doc).getInt(0));
    }

    @Test
    public void aSentDocumentLandsInTheExchangeFolderAndIsProcessed() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "obmen");
        assertTrue(folder.mkdirs());
        setting("ObmenDir", folder.getPath());
        long id = documentFromOrder("101");
        chooseAndAct(documents, 0, R.id.action_send);

        File[] sent = folder.listFiles();
        assertEquals(1, sent.length);
        String xml = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("num=\"101\"") && xml.contains("barcode=\"4810000000022\""));
        assertEquals(1, query("select processed from dok where _id=?", String.valueOf(id)).getInt(0));
        android.widget.ListView list = documents.getDocumentList();
        TextView info = list.getAdapter().getView(0, null, list).findViewById(R.id.extInfo);
        assertTrue(info.getText().toString().contains("Выгружен"));
    }

    @Test
    public void anEmptyDocumentIsNotSent() {
        long id = documentFromOrder("101");
        PurchaseDatabase.getInstance().getDatabase().delete("pos", "iddok=?", new String[]{String.valueOf(id)});
        chooseAndAct(documents, 0, R.id.action_send);
        assertEquals("Документ пуст!", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, query("select closed from dok where _id=?", String.valueOf(id)).getInt(0));
    }

    @Test
    public void aDocumentIsDeletedWithItsLines() {
        long id = documentFromOrder("101");
        chooseAndAct(documents, 0, R.id.action_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, query("select count(*) from dok").getInt(0));
        assertEquals(0, query("select count(*) from pos where iddok=?", String.valueOf(id)).getInt(0));
    }
}
