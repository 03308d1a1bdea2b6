/*
 * Holds the app's settings as one shared object, read from two SharedPreferences stores.
 * loadPreferences reads the fixed "preferences" store, which keeps the password, the first-run
 * flag and the name of a second store. loadSettings then reads every other value from that named
 * store, so loadPreferences must run first. loadSettings also rebuilds the barcode prefix rules
 * that parseBarcode uses and the scanner IntentFilter, and writes missing defaults back.
 * getNamedPreferences and savePreferences read fields through getInstanceOrNull, which returns
 * this same object, because the private constructor is reached only from getInstance.
 */
package by.evmetia.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class AppSettings {
    /**
     * Application context, as passed by getInstance, so the long-lived singleton does not keep an
     * activity alive.
     */
    private Context context;

    private static AppSettings instance;

    public String preferencesName = "";
    public String pass = "1111";
    public String pendingCode = "";
    public Boolean firstRun = Boolean.TRUE;
    public String onlineUid = "";
    public String onlineToken = "";
    public String dbName = "";
    public String postVan = "";
    public Boolean autoDocNum = Boolean.TRUE;
    public Boolean docMoveNext = Boolean.FALSE;
    public String defDocVop = "";
    /**
     * Raw template text with one rule per line; parsePrefixRules turns it into prefixRules.
     */
    public String vesTemplate;
    public boolean voiceEnabled;
    public boolean showSoftKeyboard = false;
    public String aliasDate1;
    public String aliasDate2;
    public String aliasField1;
    public String aliasField2;
    public String aliasField3;
    public boolean onlineEnable = false;
    public String onlineServer = "";
    /**
     * Stored as a string preference and parsed in loadSettings, where it defaults to 2004 when
     * unset.
     */
    public int onlinePort = 0;
    public String obmenDir = "";
    public String obmenDomain = "";
    public String obmenUserName = "";
    public String obmenPass = "";
    public Boolean updateAppStartup = Boolean.TRUE;
    public String updateAppServer = "";
    public String updateAppUser = "";
    public String updateAppPass = "";
    public String updateAppDir = "";
    /**
     * Action and extra key of the scanner's result broadcast; empty until configured or until a
     * device default is stored and loaded on a later run.
     */
    public String scanBroadcastAction = "";
    public String scanBroadcastKey = "";
    /**
     * Rebuilt on every loadSettings from scanBroadcastAction, which may still be an empty action.
     */
    public IntentFilter scanIntentFilter;

    public HashMap<String, String> openDocument = new HashMap<>();
    /**
     * Keyed by the upper-cased two-character prefix, plus the marker key "KOMVAK", which only
     * enables the 18/28-character format; rebuilt by parsePrefixRules.
     */
    public HashMap<String, BarcodeRule> prefixRules = new HashMap<>();
    public HashMap<String, ContentValues> orderLines = new HashMap<>();


    /**
     * Returns the existing instance without creating one, so it needs no Context and gives null
     * before the first getInstance call.
     */
    public static synchronized AppSettings getInstanceOrNull() {
        if (instance != null) {
            return instance;
        } else {
            return null;
        }
    }

    /**
     * Creates the instance on the first call only, and later calls ignore their context argument.
     * Synchronized so two concurrent first calls cannot build two objects.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }

        return instance;
    }

    private AppSettings(Context context) {
        this.context = context;
    }

    /**
     * Fixed store that holds only the values that savePreferences writes.
     */
    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Store named by preferencesName. loadPreferences must run first, or the field still holds its
     * empty initial value.
     */
    public SharedPreferences getNamedPreferences() {
        return context.getSharedPreferences(getInstanceOrNull().preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to the raw barcode with an amount of 1. A 12- or 13-character code is split
     * by the rule for its first two characters, upper-cased. End indexes in a rule are inclusive,
     * hence the +1. For example, with layout XXTTTTTWWWWW, "2212345012503" gives barcode "12345"
     * ("2212345" if the prefix is kept) and amount 01250 / 1000 = 1.25. A non-numeric amount
     * throws NumberFormatException, which is not caught here.
     */
    PurchaseRecord parseBarcode(String barcode) {
        PurchaseRecord record = new PurchaseRecord();
        record.barcode = barcode;
        record.amount = (double) 1;

        // The prefix branch is taken for 12 or 13 characters even when no rule matches. In that
        // case the raw code and amount 1 are kept, and KOMVAK is not tried.
        if ((barcode.length() == 12 || barcode.length() == 13)) {
            String prefix = barcode.substring(0, 2).toUpperCase();
            if (prefixRules.containsKey(prefix)) {
                BarcodeRule rule = prefixRules.get(prefix);
                // For a Q layout the divisor is 1. For example, "2212345000037" with XXTTTTTQQQQQ
                // gives digits 00003 and amount 3.
                double tempAmount = Double.valueOf(barcode.substring(rule.valueStart, rule.valueEnd + 1)) / rule.divisor;
                record.amount = tempAmount;
                // Only the code digits are kept; index 12 of a 13-character code is not used.
                record.barcode = String.format("%s%s", (rule.keepPrefix) ? prefix : "", barcode.substring(rule.codeStart, rule.codeEnd + 1));
            }
        } else if (prefixRules.containsKey("KOMVAK") && (barcode.length() == 18 || barcode.length() == 28)) {
            if (barcode.length() == 28) {
                // In the 28-character layout, characters 0-11 get a check digit from
                // FileUtils.appendEan13Check, 12-16 hold the amount in thousandths, 17-22 a ddMMyy
                // date, 23-24 are skipped and 25-27 hold the count.
                record.barcode = FileUtils.appendEan13Check(barcode.substring(0, 12));
                record.amount = Double.valueOf(barcode.substring(12, 17)) / 1000.0;
                try {
                    // An unparseable date leaves startDate null rather than failing the scan,
                    // while a non-numeric amount or count still throws.
                    record.startDate = new SimpleDateFormat("ddMMyy", Locale.getDefault()).parse(barcode.substring(17, 23));
                } catch (ParseException e) {
                    record.startDate = null;
                }
                record.count = Integer.valueOf(barcode.substring(25, 28));
            } else {
                // In the 18-character layout, the first 13 characters are the code and the next
                // five the amount, so a code ending in "01250" gives 1.25.
                record.barcode = barcode.substring(0, 13);
                record.amount = Double.valueOf(barcode.substring(13, 18)) / 1000.0;
            }
        }

        return record;
    }

    public void loadPreferences() {
        {
            SharedPreferences prefferences = getPreferences();
            pass = prefferences.getString("Pass", "1111");
            firstRun = prefferences.getBoolean("FirstRun", true);
            preferencesName = prefferences.getString("PreferencesName", context.getPackageName() + "_preferences");
            // When AppEnvironment's preferenceFiles is empty, the stored name is replaced by the
            // package default and saved at once through savePreferences.
            if (AppEnvironment.getInstance().preferenceFiles.isEmpty()) {
                preferencesName = context.getPackageName() + "_preferences";
                savePreferences();
            }
        }
    }

    /**
     * Reads the named store into the fields and rebuilds the prefix rules and scanner filter. It
     * then stores defaults for a missing database name, a missing postVan and missing scanner
     * settings in one commit.
     */
    public void loadSettings() {
        SharedPreferences preferences = getNamedPreferences();
        {
            Resources resources = context.getApplicationContext().getResources();

            dbName = preferences.getString(resources.getString(R.string.pref_GENERAL_DB_NAME), "");
            postVan = preferences.getString(resources.getString(R.string.pref_GENERAL_POST_VAN), "");
            autoDocNum = preferences.getBoolean(resources.getString(R.string.pref_GENERAL_AUTODOCNUM), false);
            docMoveNext = preferences.getBoolean(resources.getString(R.string.pref_GENERAL_DOCMOVENEXT), false);
            defDocVop = preferences.getString(resources.getString(R.string.pref_GENERAL_DEFDOCVOP), "");
            vesTemplate = preferences.getString(resources.getString(R.string.pref_GENERAL_VESTEMPLATE), "");
            // Must follow the vesTemplate read, because parsePrefixRules parses that field.
            parsePrefixRules();
            showSoftKeyboard = preferences.getBoolean(resources.getString(R.string.pref_GENERAL_SHOW_SOFT_KEYBOARD), false);
            voiceEnabled = preferences.getBoolean(resources.getString(R.string.pref_GENERAL_VOICE), false);

            aliasDate1 = preferences.getString(resources.getString(R.string.pref_GENERAL_ALIAS_DATE1), "Дата1");
            aliasDate2 = preferences.getString(resources.getString(R.string.pref_GENERAL_ALIAS_DATE2), "Дата2");
            aliasField1 = preferences.getString(resources.getString(R.string.pref_GENERAL_ALIAS_FIELD1), "Поле1");
            aliasField2 = preferences.getString(resources.getString(R.string.pref_GENERAL_ALIAS_FIELD2), "Поле2");
            aliasField3 = preferences.getString(resources.getString(R.string.pref_GENERAL_ALIAS_FIELD3), "Поле3");
        }

        {
            Resources resources = context.getApplicationContext().getResources();

            onlineUid = preferences.getString(resources.getString(R.string.pref_ONLINE_UID), "");
            onlineEnable = preferences.getBoolean(resources.getString(R.string.pref_ONLINE_ENABLE), false);
            onlineServer = preferences.getString(resources.getString(R.string.pref_ONLINE_SERVER), "");
            // The port is stored as text. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException, which stops the rest of loading.
            onlinePort = Integer.valueOf(preferences.getString(resources.getString(R.string.pref_ONLINE_PORT), "2004"));
        }

        {
            obmenDir = preferences.getString("ObmenDir", "");
            // Empty strings are turned into null below, so these three end up either non-empty or
            // null; obmenDir keeps "" as its default.
            obmenDomain = preferences.getString("ObmenDomain", null);
            obmenUserName = preferences.getString("ObmenUserName", null);
            obmenPass = preferences.getString("ObmenPass", null);
            if (TextUtils.isEmpty(obmenDomain)) {
                obmenDomain = null;
            }
            if (TextUtils.isEmpty(obmenUserName)) {
                obmenUserName = null;
            }
            if (TextUtils.isEmpty(obmenPass)) {
                obmenPass = null;
            }
        }

        {
            Resources resources = context.getApplicationContext().getResources();

            updateAppStartup = preferences.getBoolean(resources.getString(R.string.pref_UPDATEAPP_STARTUP), false);
            updateAppServer = preferences.getString(resources.getString(R.string.pref_UPDATEAPP_SERVER), "updates.example");
            updateAppUser = preferences.getString(resources.getString(R.string.pref_UPDATEAPP_USER), "tsd");
            updateAppPass = preferences.getString(resources.getString(R.string.pref_UPDATEAPP_PASS), "PASSWORD_PLACEHOLDER");
            updateAppDir = preferences.getString(resources.getString(R.string.pref_UPDATEAPP_DIR), "");

            scanBroadcastAction = preferences.getString(resources.getString(R.string.pref_SCAN_BROADCAST_ACTION), "");
            scanBroadcastKey = preferences.getString(resources.getString(R.string.pref_SCAN_BROADCAST_KEY), "");
            // A fresh filter is built on each call, so its action always matches the current
            // scanBroadcastAction.
            scanIntentFilter = new IntentFilter();
            scanIntentFilter.addAction(scanBroadcastAction);
            // On devices whose manufacturer matches this prefix, the filter also accepts one fixed
            // extra action with the default category.
            if (android.os.Build.MANUFACTURER.toUpperCase().startsWith("ZEBRA")) {
                scanIntentFilter.addAction("app.iwiz.ACTION");
                scanIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            }
        }

        // The defaults below are collected in one editor and written by the single commit at the
        // end.
        SharedPreferences.Editor editor = preferences.edit();

        // An empty database name is replaced both in the field and in the store, so later loads
        // read the stored value.
        if (TextUtils.isEmpty(dbName)) {
            dbName = "tsd";
            editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_GENERAL_DB_NAME), dbName);
        }

        if (TextUtils.isEmpty(postVan)) {
            postVan = "ПС";
            editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_GENERAL_POST_VAN), postVan);
        }

        // Upper-cased once so the prefix and model checks below ignore case.
        String manufacturer = android.os.Build.MANUFACTURER.toUpperCase();
        String model = android.os.Build.MODEL.toUpperCase();

        // Device defaults are written only to the store, not to scanBroadcastAction or
        // scanIntentFilter, so they take effect on the next loadSettings. No manufacturer prefix
        // below starts another, so at most one branch applies, and two branches also require a
        // listed model.
        if (TextUtils.isEmpty(scanBroadcastAction)) {

            if (manufacturer.startsWith("M3MOBILE")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "com.android.server.scannerservice.broadcast");
            }

            if (manufacturer.startsWith("SUPOIN")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "com.android.server.scannerservice.broadcast");
            }

            if (manufacturer.startsWith("NEWLAND")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "nlscan.action.SCANNER_RESULT");
            }

            if (manufacturer.startsWith("AUTOID")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "com.android.server.scannerservice.broadcast");
            }

            if (manufacturer.startsWith("HONEYWELL")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "com.honeywell.sample.action.BARCODE_DATA");
            }

            if (manufacturer.startsWith("ZEBRA")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "com.symbol.datawedge.api.RESULT_ACTION");
            }

            if (manufacturer.startsWith("SUNMI")) {
                if (model.equals("L2") || model.equals("L2K")) {
                    editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");
                }
            }

            if (manufacturer.startsWith("ALPS")) {
                if (model.equals("3501S") || model.equals("MSM8909")) {
                    editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "com.zkc.scancode");
                }
            }


            if (manufacturer.startsWith("INVENTORY")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "inventory.barcode.SCAN");
            }

            if (manufacturer.startsWith("UBX")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION), "android.intent.ACTION_DECODE_DATA");
            }

        }

        // Mirrors the action table above for the broadcast key, and likewise runs only when no key
        // is stored.
        if (TextUtils.isEmpty(scanBroadcastKey)) {

            if (manufacturer.startsWith("M3MOBILE")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "m3scannerdata");
            }

            if (manufacturer.startsWith("SUPOIN")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "scannerdata");
            }

            if (manufacturer.startsWith("NEWLAND")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "SCAN_BARCODE1");
            }

            if (manufacturer.startsWith("AUTOID")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "scannerdata1");
            }

            if (manufacturer.startsWith("HONEYWELL")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "data");
            }

            if (manufacturer.startsWith("ZEBRA")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "com.symbol.datawedge.data_string");
            }

            if (manufacturer.startsWith("SUNMI")) {
                if (model.equals("L2") || model.equals("L2K")) {
                    editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "data");
                }
            }

            if (manufacturer.startsWith("ALPS")) {
                if (model.equals("3501S") || model.equals("MSM8909")) {
                    editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "code");
                }
            }

            if (manufacturer.startsWith("INVENTORY")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "barcode");
            }

            if (manufacturer.startsWith("UBX")) {
                editor.putString(context.getApplicationContext().getResources().getString(R.string.pref_SCAN_BROADCAST_KEY), "barcode_string");
            }

        }

        // commit writes synchronously and returns after the store is updated; it runs even when
        // nothing was changed.
        editor.commit();
    }

    /**
     * Rebuilds prefixRules from vesTemplate, one rule per line. Spaces and carriage returns are
     * removed first, so CRLF text splits cleanly. A line "KOMVAK" (any case) enables the
     * 18/28-character format. Any other line is a two-character prefix followed by a ten-character
     * layout: T marks code, W marks weight in thousandths, Q marks quantity. A trailing "+" keeps
     * the prefix in the barcode, for example "22TTTTTWWWWW+". Unrecognised lines are skipped, and a
     * repeated prefix keeps the last rule.
     */
    void parsePrefixRules() {
        // Cleared first so that a line removed from the template also drops its rule.
        prefixRules.clear();
        // vesTemplate must be non-null here; loadSettings sets it to at least an empty string
        // before calling.
        String rules = vesTemplate.replace(" ", "").replace("\r", "");
        String[] lines = TextUtils.split(rules, "\n");
        for (String line : lines) {
            // The KOMVAK rule keeps its default fields, because parseBarcode only checks that the
            // key exists.
            BarcodeRule rule = new BarcodeRule();
            if (line.compareToIgnoreCase("KOMVAK") == 0) {
                prefixRules.put("KOMVAK", rule);
            } else {
                // The "+" is stripped before the layout is read, so "22TTTTTWWWWW+" is matched as
                // "22TTTTTWWWWW".
                boolean companyPrefix = line.endsWith("+");
                if (companyPrefix) {
                    line = line.substring(0, line.length() - 1);
                }
                // blank or too short lines carry no prefix
                if (line.length() < 2) {
                    continue;
                }
                String prefix = line.substring(0, 2).toUpperCase();
                String substring = line.substring(2);
                // This local name hides the field. The real prefix is swapped for "XX" so that one
                // comparison covers every prefix: "23tttttwwwww" becomes "XXtttttwwwww" and
                // matches ignoring case.
                String vesTemplate = String.format("XX%s", substring);
                if (vesTemplate.compareToIgnoreCase("XXTTTTTWWWWW") == 0) {
                    // Indexes are inclusive: the five-digit code is at 2-6 and the five-digit
                    // weight in thousandths is at 7-11.
                    rule.codeStart = 2;
                    rule.codeEnd = 6;
                    rule.valueStart = 7;
                    rule.valueEnd = 11;
                    rule.divisor = 1000;
                } else if (vesTemplate.compareToIgnoreCase("XXTTTTTTWWWW") == 0) {
                    // Six-digit code at 2-7 and four-digit weight at 8-11.
                    rule.codeStart = 2;
                    rule.codeEnd = 7;
                    rule.valueStart = 8;
                    rule.valueEnd = 11;
                    rule.divisor = 1000;
                } else if (vesTemplate.compareToIgnoreCase("XXTTTTTQQQQQ") == 0) {
                    // Quantity layouts use divisor 1, so the digits are taken as a whole count.
                    rule.codeStart = 2;
                    rule.codeEnd = 6;
                    rule.valueStart = 7;
                    rule.valueEnd = 11;
                    rule.divisor = 1;
                } else if (vesTemplate.compareToIgnoreCase("XXTTTTTTQQQQ") == 0) {
                    rule.codeStart = 2;
                    rule.codeEnd = 7;
                    rule.valueStart = 8;
                    rule.valueEnd = 11;
                    rule.divisor = 1;
                } else {
                    continue;
                }
                rule.keepPrefix = companyPrefix;
                prefixRules.put(prefix, rule);
            }
        }
    }

    /**
     * Writes only the three bootstrap values to the fixed store; all other settings live in the
     * named store.
     */
    public void savePreferences() {
        SharedPreferences prefferences = getPreferences();
        SharedPreferences.Editor editor = prefferences.edit();
        editor.putString("PreferencesName", getInstanceOrNull().preferencesName);
        editor.putString("Pass", getInstanceOrNull().pass);
        editor.putBoolean("FirstRun", getInstanceOrNull().firstRun);
        editor.commit();
    }
}
