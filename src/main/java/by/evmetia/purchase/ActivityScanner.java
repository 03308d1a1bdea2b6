/*
 * Receives barcode scans that hardware scanners deliver as broadcasts and passes the cleaned code
 * to handleScanResult, which subclasses override. A receiver is created in onCreate only when
 * settings supply a scan intent filter. It is registered and the device scanner configured in
 * onResume, then unregistered and the scanner released in onPause, so scans reach only the screen
 * in the foreground. configureScanner chooses its configuration broadcasts by the device
 * manufacturer string, and the receiver reads the code from the extra named by scanBroadcastKey.
 */
package by.evmetia.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

public class ActivityScanner extends AppCompatActivity {

    /**
     * Null when scanning is not configured; each lifecycle method checks it before registering or
     * unregistering.
     */
    private BroadcastReceiver scanReceiver = null;

    /**
     * Called on the main thread with a non-empty code from which CR and LF have been removed.
     */
    public void handleScanResult(String strCode) {
    }

    /**
     * Настроим получение событий от сканера
     */
    private void configureScanner() {
        // Each recognised manufacturer branch leaves its last configuration intent in i for the
        // sendBroadcast at the end; any other manufacturer returns without sending anything.
        Intent i;
        // The first branch claims the imager scanner under a named profile whose properties turn
        // on intent output to scanBroadcastAction and transmit check digits for EAN-13, EAN-8 and
        // UPC-A.
        if (Build.MANUFACTURER.toUpperCase().startsWith("HONEYWELL")) {
            Bundle b = new Bundle();

            b.putBoolean("DPR_DATA_INTENT", true);
            b.putString("DPR_DATA_INTENT_ACTION", AppSettings.getInstanceOrNull().scanBroadcastAction);
            b.putBoolean("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            b.putBoolean("DEC_EAN8_CHECK_DIGIT_TRANSMIT", true);
            b.putBoolean("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);

            // Создание/обновление профиля
            i = new Intent("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_SCANNER", "dcs.scanner.imager")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_PROFILE", "EvmeTia")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", b);

        } else if (Build.MANUFACTURER.toUpperCase().startsWith("ZEBRA")) {
            // The second branch sends four broadcasts in order: create the profile and make it
            // default, turn off keystroke output, turn on intent output to scanBroadcastAction,
            // and bind the profile to this package; the later UPDATE calls refer to the profile
            // made in the first step.
            String profileName = "evmetia";

            // 1. Создадим профиль и сделаем его профилем по умолчанию
            i = new Intent();
            i.setAction("com.symbol.datawedge.api.ACTION");
            i.putExtra("com.symbol.datawedge.api.CREATE_PROFILE", profileName);
            i.putExtra("com.symbol.datawedge.api.ACTION_SETDEFAULTPROFILE", profileName);
            sendBroadcast(i);

            // 2. Установим опции
            Bundle bMain = new Bundle();
            bMain.putString("PROFILE_NAME", profileName);
            bMain.putString("PROFILE_ENABLED", "true");
            bMain.putString("CONFIG_MODE", "UPDATE");

            // Установим keystroke плагин
            Bundle kPlugin = new Bundle();
            kPlugin.putString("PLUGIN_NAME", "KEYSTROKE");

            Bundle kProps = new Bundle();
            kProps.putString("keystroke_output_enabled", "false");
            kPlugin.putBundle("PARAM_LIST", kProps);

            bMain.putBundle("PLUGIN_CONFIG", kPlugin);

            i = new Intent();
            i.setAction("com.symbol.datawedge.api.ACTION");
            i.putExtra("com.symbol.datawedge.api.SET_CONFIG", bMain);
            sendBroadcast(i);

            // 3. Установим Intent плагин
            bMain.remove("PLUGIN_CONFIG");
            Bundle iPlugin = new Bundle();
            iPlugin.putString("PLUGIN_NAME", "INTENT");
            Bundle iProps = new Bundle();
            iProps.putString("intent_output_enabled", "true");
            iProps.putString("intent_action", AppSettings.getInstanceOrNull().scanBroadcastAction);
            iProps.putString("intent_delivery", "2");
            iPlugin.putBundle("PARAM_LIST", iProps);
            bMain.putBundle("PLUGIN_CONFIG", iPlugin);

            i = new Intent();
            i.setAction("com.symbol.datawedge.api.ACTION");
            i.putExtra("com.symbol.datawedge.api.SET_CONFIG", bMain);
            sendBroadcast(i);

            // 4. Установим приложение, к которому применяется профиль
            bMain.remove("PLUGIN_CONFIG");
            // The last intent carries only the app binding, with ACTIVITY_LIST holding the single
            // entry *; it is sent by the shared sendBroadcast at the end.
            Bundle appConfig = new Bundle();
            appConfig.putString("PACKAGE_NAME", getPackageName());
            appConfig.putStringArray("ACTIVITY_LIST", new String[] { "*" });
            bMain.putParcelableArray("APP_LIST", new Bundle[] {appConfig});

            i = new Intent();
            i.setAction("com.symbol.datawedge.api.ACTION");
            i.putExtra("com.symbol.datawedge.api.SET_CONFIG", bMain);

        } else if (Build.MANUFACTURER.toUpperCase().startsWith("SUPOIN")) {
            return;
        } else
            return;

        sendBroadcast(i);
    }

    /**
     * Compares the whole upper-cased manufacturer string rather than a prefix, and sends the
     * release broadcast that undoes the claim made in configureScanner.
     */
    private void releaseScanner() {
        switch (Build.MANUFACTURER.toUpperCase()) {
            case "HONEYWELL":
                Intent i = new Intent("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER");
                sendBroadcast(i);
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (AppSettings.getInstanceOrNull().scanIntentFilter != null) {
            // Обработчик сканирования штрихкодов
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Only broadcasts whose action equals scanBroadcastAction are handled; others
                    // are ignored.
                    if (AppSettings.getInstanceOrNull().scanBroadcastAction.equals(action)) {
                        // The code stays empty unless scanBroadcastKey is set and present in the
                        // extras, and an empty code is dropped below.
                        String strCode = "";
                        if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().scanBroadcastKey))
                            if (intent.getExtras().containsKey(AppSettings.getInstanceOrNull().scanBroadcastKey))
                                strCode = intent.getStringExtra(AppSettings.getInstanceOrNull().scanBroadcastKey);
                        // Carriage returns and line feeds are stripped, for example
                        // 4601234567890\r\n becomes 4601234567890.
                        strCode=strCode.replaceAll("(\\r|\\n)", "");
                        switch (Build.MANUFACTURER.toUpperCase()) {
                            // For one manufacturer the {61} and {66} markers are also removed from
                            // the code.
                            case "ALPS":
                                strCode = strCode.replace("{61}", "").replace("{66}", "");
                                break;
                        }
                        if (TextUtils.isEmpty(strCode))
                            return;

                        // Тип кода
                        String codeType = "";
                        // The code type is looked up under several extra names in a fixed order
                        // and then lower-cased.
                        if (intent.getExtras().containsKey("codetype"))
                            codeType = intent.getStringExtra("codetype");
                        else if (intent.getExtras().containsKey("codeId"))
                            codeType = intent.getStringExtra("codeId");
                        else if (intent.getExtras().containsKey("m3scanner_code_type"))
                            codeType = intent.getStringExtra("m3scanner_code_type");
                        else if (intent.getExtras().containsKey("com.symbol.datawedge.label_type"))
                            codeType = intent.getStringExtra("com.symbol.datawedge.label_type");
                        codeType=codeType.toLowerCase();
                        handleScanResult(strCode);
                    }
                }
            };
        }
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        // The receiver was already unregistered in onPause, so a second unregister throws
        // IllegalArgumentException, which is caught here.
        try {
            if (scanReceiver != null)
                unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException e) {

        }
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Releasing here pairs with configuring in onResume, so the scanner is claimed once per
        // visible period.
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            releaseScanner();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (scanReceiver != null) {
            // The filter from settings decides which broadcasts reach the receiver, and the action
            // check in onReceive narrows them further.
            registerReceiver(scanReceiver, AppSettings.getInstanceOrNull().scanIntentFilter);
            configureScanner();
        }
	}

}
