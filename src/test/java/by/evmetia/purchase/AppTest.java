package by.evmetia.purchase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ActionMode;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a new process would: no singletons, then MainActivity. Background tasks run
 * in place so that each step has finished when the next one looks at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        for (Class<?> c : new Class<?>[]{AppEnvironment.class, AppSettings.class, PurchaseDatabase.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Changes a setting as the Settings screen stores it, then reloads the settings. */
    protected static void setting(String key, Object value) {
        SharedPreferences.Editor editor = AppSettings.getInstanceOrNull().getNamedPreferences().edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, String.valueOf(value));
        editor.commit();
        AppSettings.getInstanceOrNull().loadSettings();
    }

    protected static String key(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Long-presses a row of a list screen, which starts its choice mode, then taps an action of it. */
    protected static void chooseAndAct(ActivityList screen, int position, int actionId) {
        screen.getListView().setItemChecked(position, true);
        act(screen, actionId);
    }

    /** Taps an action of the choice mode that is open. */
    protected static void act(ActivityList screen, int actionId) {
        ActionMode mode = ReflectionHelpers.getField(screen.getListView(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(actionId, 0);
        idle();
    }

    /** Types into a list screen's search and waits out its pause. */
    protected static void search(ActivityList screen, String text) {
        screen.searchView.setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    protected static SQLiteCursor query(String sql, String... args) {
        SQLiteCursor cursor = PurchaseDatabase.getInstance().getDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        return cursor;
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, started.intent);
            if (started.requestCode >= 0)
                shadowOf(controller.get()).setCallingActivity(from.getComponentName());
            controller.setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands what a finished activity set as its result back to the one that started it. */
    protected static void returnTo(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }
}
