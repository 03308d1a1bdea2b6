/*
 * Exercises the scanning rules of the document entry screen on one document made from order 101 in
 * @Before. enter opens a fresh ActivityDocumentEnter on that document with a given flags value,
 * supplier ПС001 and the order's lines. scan types a code and optionally a quantity, and lines
 * counts saved rows for a barcode, so each test varies the flags and compares what the screen
 * shows with what reaches pos. Weight barcode parsing, the date mask and document creation from an
 * order are tested directly on AppSettings, DateMaskWatcher and PurchaseDatabase.
 */
package by.evmetia.purchase;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules scanning rests on: weight barcodes, the order and assortment checks of an operation's
 * flags, and how a line is saved.
 */
public class ScanRulesTest extends AppTest {
    private long documentId;

    @Before
    public void document() {
        setting(key(R.string.pref_GENERAL_DEFDOCVOP), "ПРИХОД");
        documentId = PurchaseDatabase.getInstance().createDocFromOrder("101", new String[1]);
    }

    /**
     * The document is put into AppSettings.openDocument before the activity is built, so the new
     * screen reads the flags given here; orderLines is reloaded for order 101 on every call.
     */
    private ActivityDocumentEnter enter(long flags) {
        AppSettings settings = AppSettings.getInstanceOrNull();
        settings.openDocument.put("_id", String.valueOf(documentId));
        settings.openDocument.put("flags", String.valueOf(flags));
        settings.openDocument.put("supplier", "ПС001");
        settings.openDocument.put("post", "ПС001");
        settings.orderLines = PurchaseDatabase.getInstance().getOrderLines("101");
        ActivityDocumentEnter screen = Robolectric.buildActivity(ActivityDocumentEnter.class).setup().get();
        idle();
        return screen;
    }

    private static String scan(ActivityDocumentEnter screen, String code, String quantity) {
        EditText bar = screen.findViewById(R.id.editBar);
        bar.setText(code);
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // The detail text is read after the code and before any quantity, so it shows the found
        // goods or the refusal.
        String shown = ((TextView) screen.findViewById(R.id.detail)).getText().toString();
        if (quantity != null) {
            // The quantity goes into the second child of inputLayout and is confirmed with Done.
            EditText input = (EditText) screen.inputLayout.getChildAt(1);
            input.setText(quantity);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
        }
        return shown;
    }

    private int lines(String barcode) {
        return query("select count(*) from pos where iddok=? and barcode=?", String.valueOf(documentId), barcode).getInt(0);
    }

    @Test
    public void weightBarcodesFollowTheirPrefixRules() {
        AppSettings settings = AppSettings.getInstanceOrNull();
        // Four template lines, separated by both \r\n and \n.
        settings.vesTemplate = "22TTTTTWWWWW\r\n23TTTTTTQQQQ+\nkomvak\n2X";
        settings.parsePrefixRules();
        // Rule 22: the five T digits 01234 give the code, and the five W digits 01250 give 1.250,
        // that is 1.25.
        PurchaseRecord weight = settings.parseBarcode("2201234012503");
        assertEquals("01234", weight.barcode);
        assertEquals(1.25, weight.amount, 1e-9);
        // Rule 23 ends in +, and the code 23012345 keeps the prefix with the six T digits; the
        // four Q digits 0012 give 12 pieces.
        PurchaseRecord pieces = settings.parseBarcode("2301234500127");
        assertEquals("23012345", pieces.barcode);
        assertEquals(12, pieces.amount, 0);
        // A code that matches no prefix comes back whole.
        assertEquals("4810000000015", settings.parseBarcode("4810000000015").barcode);
        // Eighteen digits: the 13-digit code followed by 01250, read as 1.25.
        PurchaseRecord komvak = settings.parseBarcode("481000000001501250");
        assertEquals("4810000000015", komvak.barcode);
        assertEquals(1.25, komvak.amount, 1e-9);
        // A 28-digit code: the final 8 is the EAN-13 check digit of 481000000001 (4 + 8·3 + 1 +
        // 1·3 = 32, so 8), with weight 1.25 and count 7 read from the rest.
        PurchaseRecord long28 = settings.parseBarcode("4810000000010125001712260007");
        assertEquals("4810000000018", long28.barcode);
        assertEquals(1.25, long28.amount, 1e-9);
        assertEquals(7, long28.count);
        // Of the four template lines, three become prefix rules.
        assertEquals(3, settings.prefixRules.size());
    }

    @Test
    public void aShortenedEanAndTheGoodsNotInTheOrderOrAssortment() {
        // With 1 + 16, a good outside ПС001's assortment is refused; adding 4 + 8 below brings the
        // refusal for goods outside the order.
        ActivityDocumentEnter screen = enter(1 + 16);
        // the stored code lacks the check digit of a scanned EAN-8
        PurchaseDatabase.getInstance().getDatabase().execSQL("insert into goods (barcode, naim) values ('4600001', 'Соль')");
        // Linking the short code to ПС001 keeps the assortment check from refusing it.
        PurchaseDatabase.getInstance().getDatabase().execSQL("insert into assort (post, barcode) values ('ПС001', '4600001')");
        assertTrue(scan(screen, "46000012", null).contains("Соль"));
        assertTrue(scan(screen, "4810000000039", null).contains("Товар отсутствует в ассортименте поставщика"));
        // The good is now in the assortment, so the next refusal can only come from the order
        // check.
        PurchaseDatabase.getInstance().getDatabase().execSQL("insert into assort (post, barcode) values ('ПС001', '4810000000039')");
        screen = enter(1 + 4 + 8 + 16);
        assertTrue(scan(screen, "4810000000039", null).contains("Товар отсутствует в заказе"));
        // without the order flags a good outside the order is taken
        screen = enter(1);
        assertTrue(scan(screen, "4810000000039", null).contains("Хлеб"));
        // a code outside the catalog, with the new-goods flag
        screen = enter(64);
        assertTrue(scan(screen, "999", null).contains("999"));
    }

    @Test
    public void theGroupFlagUpdatesTheLineAndWithoutItEachScanAddsOne() {
        // Under flags 1 the quantity 4 goes to a single line; a later scan under flags 0 adds a
        // second line instead of updating it.
        scan(enter(1), "4810000000015", "4");
        assertEquals(1, lines("4810000000015"));
        assertEquals(4, query("select quant from pos where iddok=? and barcode='4810000000015'", String.valueOf(documentId)).getDouble(0), 0);
        scan(enter(0), "4810000000015", "2");
        assertEquals(2, lines("4810000000015"));
        // flag 7 reuses only a line without a save time, as the order's lines are
        scan(enter(128), "4810000000022", "6");
        assertEquals(1, lines("4810000000022"));
        scan(enter(128), "4810000000022", "1");
        // The second scan adds a new line even though the first scan's line already exists.
        assertEquals(2, lines("4810000000022"));
    }

    @Test
    public void zeroQuantityIsNotSavedUnlessTheFlagAllowsIt() {
        // Quantity 0 under flags 0 leaves no line; bit 14, that is 16384, lets the same zero be
        // saved.
        scan(enter(0), "4810000000039", "0");
        assertEquals(0, lines("4810000000039"));
        scan(enter(1 << 14), "4810000000039", "0");
        assertEquals(1, lines("4810000000039"));
    }

    @Test
    public void aDayPastTheEndOfItsMonthIsClampedWhateverTheDayToday() {
        EditText date = new EditText(main);
        // The watcher gets its own EditText on main and the two-digit day, month and year mask
        // ДДММГГ.
        DateMaskWatcher watcher = new DateMaskWatcher(date, "ДДММГГ");
        date.addTextChangedListener(watcher);
        Calendar today = Calendar.getInstance();
        today.set(2024, Calendar.JANUARY, 31);
        // calendar is replaced by reflection with 31 January 2024, a day that would not fit in
        // February, so the result does not depend on the real date.
        ReflectionHelpers.setField(watcher, "calendar", today);
        // 30 February 2023 does not exist, and 2023 is not a leap year, so the day is clamped to
        // 28.
        date.setText("300223");
        assertEquals("28/02/23", date.getText().toString());
    }

    @Test
    public void aGoodPickedFromTheGoodsListIsSearchedLikeAScan() {
        ActivityDocumentEnter screen = enter(1);
        EditText bar = screen.findViewById(R.id.editBar);
        long now = SystemClock.uptimeMillis();
        // A touch two pixels inside the left padding, half way down the code field, opens the
        // goods list.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 2, bar.getHeight() / 2f, 0));
        ActivityGoods goods = next(screen);
        // the document's supplier ПС001: its four goods of the assortment, of six
        assertEquals("Ассортимент", goods.getSupportActionBar().getTitle());
        assertEquals(4, goods.getListView().getCount());
        // A long click on the first row asks for a quantity; 1 is entered and confirmed, then
        // action_done returns to the entry screen.
        goods.handleItemLongClick(goods.getListView(), null, 0, 0);
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.quantity)).setText("1");
        Button ok = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        idle();
        shadowOf(goods).clickMenuItem(R.id.action_done);
        returnTo(screen, goods);
        // The picked good's name shows in the detail text, as it would after a scan.
        String shown = ((TextView) screen.findViewById(R.id.detail)).getText().toString();
        assertTrue(shown, shown.contains("Кефир"));
    }

    @Test
    public void aDocumentFromALongOrderTakesTenLinesAtMost() {
        // Order 200 gets twelve lines with the codes code0 to code11.
        for (int i = 0; i < 12; i++)
            PurchaseDatabase.getInstance().getDatabase().execSQL("insert into zayavki (num, post, barcode, quant) values ('200', 'ПС001', ?, 1)", new Object[]{"code" + i});
        long id = PurchaseDatabase.getInstance().createDocFromOrder("200", new String[1]);
        // Only ten of the twelve become document lines.
        assertEquals(10, query("select count(*) from pos where iddok=?", String.valueOf(id)).getInt(0));
    }
}
