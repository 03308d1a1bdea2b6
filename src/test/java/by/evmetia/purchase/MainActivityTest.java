/*
 * Checks the app's start state and navigation: one test confirms through PurchaseDatabase that
 * each of eight tables can be queried with more than one column and that goods starts with six
 * demo rows, and the other presses each main menu button and checks that the screen it opens is
 * shown.
 */
package by.evmetia.purchase;

import android.app.Activity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startOpensTheDatabaseWithAllTablesAndTheDemoCatalog() {
        for (String table : new String[]{"goods", "ana", "van", "vop", "dok", "pos", "zayavki", "assort"})
            assertTrue(table, PurchaseDatabase.getInstance().getDatabase().rawQuery("select * from " + table, null).getColumnCount() > 1);
        assertEquals(6, PurchaseDatabase.getInstance().getDatabase().rawQuery("select * from goods", null).getCount());
    }

    @Test
    public void eachScreenOpens() {
        int[] buttons = {R.id.buttonDocuments, R.id.buttonOrders, R.id.buttonGoods, R.id.buttonAssortment, R.id.buttonVanList,
                R.id.buttonVopList, R.id.buttonObmen, R.id.buttonSettings, R.id.buttonLog};
        // All presses go to main, so each button is clicked on the main screen rather than on the
        // screen opened before it.
        for (int id : buttons) {
            main.findViewById(id).performClick();
            Activity screen = next(main);
            assertTrue(screen.getClass().getSimpleName(), screen.getWindow().getDecorView().isShown());
        }
    }
}
