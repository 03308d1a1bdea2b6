package by.evmetia.purchase;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Updates from an FTP server on 127.0.0.1 port 21 (Apache FtpServer). */
public class UpdateTest extends AppTest {
    private FtpServer server;
    private File folder;
    /**
     * Compared byte for byte with the downloaded copy, so any truncation or corruption in transfer
     * fails the first test.
     */
    private final byte[] apk = new byte[300_000];

    @Before
    public void ftpServer() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        folder = new File(home, "android/purchase");
        assertTrue(folder.mkdirs());
        // A fixed seed gives the same apk bytes on every run.
        new Random(7).nextBytes(apk);
        Files.write(new File(folder, "evmetia-purchase.apk").toPath(), apk);

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tsd");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // The user is saved into the manager set just above, before createServer, so the server
        // can log it in.
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();

        setting(key(R.string.pref_UPDATEAPP_SERVER), "127.0.0.1");
        setting(key(R.string.pref_UPDATEAPP_USER), "tsd");
        setting(key(R.string.pref_UPDATEAPP_PASS), "secret");
        // Only "purchase" is configured, while the files sit under android/purchase in the FTP
        // home.
        setting(key(R.string.pref_UPDATEAPP_DIR), "purchase");
    }

    @After
    public void stop() {
        // Stopping after each test frees port 21 for the next @Before.
        server.stop();
    }

    /**
     * For code 1100000025 this writes "VERSIONCODE=1100000025\nVERSIONNAME=1.10.25\n", as
     * 1100000025 % 100 is 25.
     */
    private void version(long code) throws Exception {
        Files.write(new File(folder, "evmetia-purchase.ver").toPath(), ("VERSIONCODE=" + code + "\nVERSIONNAME=1.10." + code % 100 + "\n").getBytes());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; it stops at the first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        version(1100000025L);
        // With this flag set the check runs as the activity is built, so no button is clicked
        // here.
        setting(key(R.string.pref_UPDATEAPP_STARTUP), true);
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The offer is taken to be the most recent dialog shown, and its message must carry the
        // version name 1.10.25 from the file.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("Версия: 1.10.25"));
        // Accepting the offer is what starts the download.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The apk must land in the app's temp directory under the same file name it has on the
        // server.
        assertArrayEquals(apk, Files.readAllBytes(new File(AppEnvironment.getInstance().tempDir + "evmetia-purchase.apk").toPath()));
        // The installer launch is read from the activity built in this test.
        Intent install = shadowOf(started).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("evmetia-purchase.apk"));
    }

    @Test
    public void theSameVersionIsReportedAsTheLatest() throws Exception {
        // 1100000018 gives version name 1.10.18; by the test's name, this code matches the
        // installed one.
        version(1100000018L);
        main.findViewById(R.id.buttonUpdate).performClick();
        idle();
        // The whole decor view is searched, so the message passes wherever in the window it
        // appears.
        assertTrue(shows(main.getWindow().getDecorView(), "У вас установлена последняя версия!"));
    }

    @Test
    public void aWrongPasswordAndAMissingFolderShowTheServersReply() throws Exception {
        version(1100000025L);
        // A rejected login gets FTP reply 530 (not logged in).
        setting(key(R.string.pref_UPDATEAPP_PASS), "wrong");
        main.findViewById(R.id.buttonUpdate).performClick();
        idle();
        // The toast text doubles as the failure message, so a wrong reply is shown when the
        // assertion fails.
        assertTrue(latestToast(), latestToast().startsWith("530"));

        // The password is restored so the second check fails only on the folder.
        setting(key(R.string.pref_UPDATEAPP_PASS), "secret");
        // A folder that does not exist gets FTP reply 550 (file unavailable).
        setting(key(R.string.pref_UPDATEAPP_DIR), "missing");
        main.findViewById(R.id.buttonUpdate).performClick();
        idle();
        assertTrue(latestToast(), latestToast().startsWith("550"));
    }
}
