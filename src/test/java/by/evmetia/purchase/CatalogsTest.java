package by.evmetia.purchase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.sqlite.database.sqlite.SQLiteCursor;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogsTest extends AppTest {

    private <T extends Activity> T open(int button) {
        main.findViewById(button).performClick();
        return next(main);
    }

    private static String row(ListView list, int position, String column) {
        return ((SQLiteCursor) list.getAdapter().getItem(position)).getString(column, "");
    }

    private static int find(ListView list, String column, String value) {
        for (int i = 0; i < list.getCount(); i++)
            if (row(list, i, column).equals(value))
                return i;
        return -1;
    }

    private static void fill(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void confirmDelete() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a searchable spinner and picks the item with this name from its dialog. */
    private static void pick(SearchableSpinner spinner, String name) {
        spinner.onTouch(spinner, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listItems);
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(name))
                items.performItemClick(null, i, i);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void analyticsKindsAreAddedEditedSearchedAndDeleted() {
        ActivityVanList kinds = open(R.id.buttonVanList);
        shadowOf(kinds).clickMenuItem(R.id.action_add);
        ActivityVan form = next(kinds);
        fill(form, R.id.etVan, "ТР");
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals("Наименование не может быть пустым!", latestToast());
        assertFalse(form.isFinishing());
        fill(form, R.id.etNaim, "Транспорт");
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertTrue(form.isFinishing());

        kinds.refreshList(null);
        int position = find(kinds.getListView(), "van", "ТР");
        chooseAndAct(kinds, position, R.id.action_edit);
        form = next(kinds);
        assertEquals("Транспорт", ((EditText) form.findViewById(R.id.etNaim)).getText().toString());
        fill(form, R.id.etNaim, "Перевозчики");
        shadowOf(form).clickMenuItem(R.id.action_done);
        kinds.refreshList(null);
        assertEquals("Перевозчики", row(kinds.getListView(), find(kinds.getListView(), "van", "ТР"), "naim"));

        // a code that another kind has is refused on edit, as on add
        chooseAndAct(kinds, find(kinds.getListView(), "van", "ТР"), R.id.action_edit);
        form = next(kinds);
        fill(form, R.id.etVan, "ПС");
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertTrue(latestToast(), latestToast().contains("UNIQUE constraint failed"));
        assertFalse(form.isFinishing());

        chooseAndAct(kinds, find(kinds.getListView(), "van", "ТР"), R.id.action_delete);
        confirmDelete();
        assertEquals(-1, find(kinds.getListView(), "van", "ТР"));
    }

    @Test
    public void analyticsOfAKindAreAddedEditedSearchedAndDeleted() {
        ActivityVanList kinds = open(R.id.buttonVanList);
        int suppliers = find(kinds.getListView(), "van", "ПС");
        kinds.getListView().performItemClick(null, suppliers, suppliers);
        ActivityAnaList analytics = next(kinds);
        assertEquals(2, analytics.getListView().getCount());

        shadowOf(analytics).clickMenuItem(R.id.action_add);
        ActivityAna form = next(analytics);
        assertEquals("ПС", ((EditText) form.findViewById(R.id.etAna)).getText().toString());
        fill(form, R.id.etAna, " ");
        fill(form, R.id.etNaim, "ИП Сидоров");
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals("Код аналитики не может быть пустым!", latestToast());
        fill(form, R.id.etAna, "ПС003");
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertTrue(form.isFinishing());
        analytics.refreshList(null);
        assertEquals(3, analytics.getListView().getCount());

        search(analytics, "сидор");
        assertEquals(1, analytics.getListView().getCount());
        // a search clears the checked row, and Edit then opens nothing
        analytics.getListView().setItemChecked(0, true);
        search(analytics, "сидоров");
        act(analytics, R.id.action_edit);
        assertNull(shadowOf(analytics).getNextStartedActivity());
        chooseAndAct(analytics, 0, R.id.action_edit);
        form = next(analytics);
        fill(form, R.id.etNaim, "ИП Сидоров А.А.");
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals("ИП Сидоров А.А.", PurchaseDatabase.getInstance().getAnaField("ПС003", "naim"));

        search(analytics, "");
        analytics.refreshList(null);
        chooseAndAct(analytics, find(analytics.getListView(), "ana", "ПС003"), R.id.action_delete);
        confirmDelete();
        assertEquals(2, analytics.getListView().getCount());
    }

    @Test
    public void operationTypesKeepTheirFlagsAndAnalyticsKinds() {
        ActivityVopList types = open(R.id.buttonVopList);
        shadowOf(types).clickMenuItem(R.id.action_add);
        ActivityVop form = next(types);
        fill(form, R.id.etNaim, "Возврат");
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals("Код операции не может быть пустым!", latestToast());
        fill(form, R.id.etVop, "ВОЗВРАТ");
        AppCompatSpinner van1 = form.findViewById(R.id.spinnerVan1);
        van1.setSelection(((ItemAdapter) van1.getAdapter()).indexOfName("Поставщики"));
        ListView flags = form.findViewById(R.id.lv_vop_flags);
        ((CheckBox) flags.getAdapter().getView(0, null, flags).findViewById(R.id.cb)).setChecked(true);
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertTrue(form.isFinishing());

        // opened and saved again unchanged, it keeps its kinds and flags
        types.refreshList(null);
        int position = find(types.getListView(), "vop", "ВОЗВРАТ");
        types.getListView().performItemClick(null, position, position);
        form = next(types);
        van1 = form.findViewById(R.id.spinnerVan1);
        assertEquals("Поставщики", van1.getSelectedItem().toString());
        shadowOf(form).clickMenuItem(R.id.action_done);
        SQLiteCursor saved = query("select * from vop where vop='ВОЗВРАТ'");
        assertEquals("ПС", saved.getString("van1", ""));
        assertEquals(1, saved.getLong("flags"));

        // of two rows checked one after the other, the later one is edited
        types.getListView().setItemChecked(position, true);
        chooseAndAct(types, find(types.getListView(), "vop", "ПРИХОД"), R.id.action_edit);
        assertEquals("ПРИХОД", ((EditText) next(types).findViewById(R.id.etVop)).getText().toString());

        chooseAndAct(types, position, R.id.action_delete);
        confirmDelete();
        assertEquals(-1, find(types.getListView(), "vop", "ВОЗВРАТ"));
    }

    @Test
    public void goodsAreFilteredAndShowTheirInformation() {
        PurchaseDatabase.getInstance().getDatabase().execSQL("update goods set color='#FF0000' where barcode='4600000000058'");
        ActivityGoods goods = open(R.id.buttonGoods);
        assertEquals(6, goods.getListView().getCount());
        // a row that showed a colored name shows the next, uncolored one in the plain color
        ListView list = goods.getListView();
        View reused = list.getAdapter().getView(find(list, "barcode", "4600000000058"), null, list);
        int plain = find(list, "barcode", "4810000000015");
        TextView fresh = list.getAdapter().getView(plain, null, list).findViewById(R.id.naim);
        TextView recycled = list.getAdapter().getView(plain, reused, list).findViewById(R.id.naim);
        assertEquals(fresh.getCurrentTextColor(), recycled.getCurrentTextColor());
        pick(goods.findViewById(R.id.spinner1), "Россия");
        assertEquals(2, goods.getListView().getCount());
        search(goods, "масло");
        assertEquals(1, goods.getListView().getCount());
        goods.getListView().performItemClick(null, 0, 0);
        ActivityGoodsExtra extra = next(goods);
        WebView page = extra.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Масло сливочное"));

        // a supplier's assortment, as a caller picking for a document asks for it
        Intent intent = new Intent(main, ActivityGoods.class).putExtra("supplier", "ПС001");
        main.startActivityForResult(intent, 1);
        goods = next(main);
        assertEquals(4, goods.getListView().getCount());
        pick(goods.findViewById(R.id.spinner2), "ООО Молочный край");
        assertEquals(4, goods.getListView().getCount());
    }

    @Test
    public void assortmentOrdersAndAnOrdersLines() {
        ActivityAssortment assortment = open(R.id.buttonAssortment);
        assertEquals(1, assortment.getListView().getCount());
        pick(assortment.findViewById(R.id.spinner1), "ООО Молочный край");
        assertEquals(4, assortment.getListView().getCount());
        search(assortment, "кефир");
        assertEquals(1, assortment.getListView().getCount());

        ActivityZakazList orders = open(R.id.buttonOrders);
        assertEquals(2, orders.getListView().getCount());
        search(orders, "хлебозавод");
        assertEquals(1, orders.getListView().getCount());
        search(orders, "");
        orders.getListView().performItemClick(null, 1, 1);
        ActivityZakaz lines = next(orders);
        assertEquals(3, lines.getListView().getCount());
        search(lines, "сыр");
        assertEquals(1, lines.getListView().getCount());

        PurchaseDatabase.getInstance().getDatabase().execSQL("update zayavki set processed=1 where num='102'");
        SwitchCompat archive = (SwitchCompat) ((android.support.v7.widget.Toolbar) orders.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_archive).getActionView().findViewById(R.id.switchForActionBar);
        archive.setChecked(true);
        assertEquals(1, orders.getListView().getCount());
        assertEquals("102", row(orders.getListView(), 0, "num"));
    }

    @Test
    public void aNewDatabaseNameTakesEffectOnLeavingSettings() {
        Intent intent = new Intent(main, ActivitySettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ActivitySettings.GeneralPreferenceFragment.class.getName());
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        EditTextPreference name = (EditTextPreference) general.findPreference(key(R.string.pref_GENERAL_DB_NAME));
        assertEquals("tsd", name.getSummary());
        name.getEditText().setText("shop");
        name.onClick(null, DialogInterface.BUTTON_POSITIVE);
        name.onDismiss(null);
        assertEquals("shop", name.getSummary());
        settings.onBackPressed();
        assertEquals("shop", AppSettings.getInstanceOrNull().dbName);
        assertTrue(new File(AppEnvironment.getInstance().databaseDir + "shop.db").exists());
        assertEquals(0, query("select count(*) from goods").getInt(0));
    }

    @Test
    public void eachSettingsScreenOpensWithItsPreferences() {
        for (Class<?> screen : new Class<?>[]{ActivitySettings.GeneralPreferenceFragment.class, ActivitySettings.OnlinePreferenceFragment.class,
                ActivitySettings.ExchangePreferenceFragment.class, ActivitySettings.ScannerPreferenceFragment.class, ActivitySettings.UpdateAppPreferenceFragment.class}) {
            Intent intent = new Intent(main, ActivitySettings.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
            ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
            assertTrue(screen.getSimpleName(), fragment.getPreferenceScreen().getPreferenceCount() > 1);
        }
    }

    @Test
    public void anErrorLoggedByTheAppShowsInTheLog() {
        Log.e(main.getPackageName(), "Нет связи с сервером");
        ActivityLog log = open(R.id.buttonLog);
        ListView lines = log.getListView();
        assertTrue(lines.getCount() > 0);
        assertTrue(lines.getAdapter().getItem(0).toString().contains("Нет связи с сервером"));
    }
}
