/*
 * Shows and edits the app's settings as a header list whose entries open five preference
 * fragments. Each fragment points its PreferenceManager at the named preferences file from
 * AppSettings in private mode, loads one XML screen and binds chosen preferences to the shared
 * summary listener. The listener writes each value into its preference's summary, and for the
 * aliases entry it joins the summaries of the five alias sub-preferences. Leaving the screen
 * reloads AppSettings and then closes and reopens the database at the possibly changed name,
 * reporting failures as toasts.
 */
package by.evmetia.purchase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import app.lib.text.util.StringHelper;

import java.util.List;

public class ActivitySettings extends AppCompatPreferenceActivity {
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Each header in pref_headers names one of the fragment classes below, and every such
		// class must also appear in isValidFragment or the header cannot open it.
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onIsMultiPane() {
		// Headers and the open fragment share one screen only on extra-large displays; on smaller
		// screens a header opens its fragment as a separate page.
		return isXLargeScreen(this);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Any fragment name outside this list returns false, so the activity refuses to create it
		// from a header or intent extra.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName)
				|| OnlinePreferenceFragment.class.getName().equals(fragmentName)
				|| UpdateAppPreferenceFragment.class.getName().equals(fragmentName)
				|| ExchangePreferenceFragment.class.getName().equals(fragmentName)
				|| ScannerPreferenceFragment.class.getName().equals(fragmentName);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The name and mode are set before addPreferencesFromResource, so the preferences
			// built from XML read and write the app's named file rather than the default shared
			// preferences.
			PreferenceManager localPreferenceManager = getPreferenceManager();
			localPreferenceManager.setSharedPreferencesName(AppSettings.getInstanceOrNull().preferencesName);
			localPreferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

			addPreferencesFromResource(R.xml.pref_general);
			// Without this call the fragment would not receive onOptionsItemSelected, so its home
			// handling below would never run.
			setHasOptionsMenu(true);

			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_DB_NAME)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_DEFDOCVOP)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_POST_VAN)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_VESTEMPLATE)));
			// The aliases summary is built here from whatever summaries the five sub-preferences
			// have at this moment. Each later bind whose key contains "alias" rebuilds it from
			// their updated summaries.
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_ALIASES)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_ALIAS_DATE1)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_ALIAS_DATE2)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_ALIAS_FIELD1)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_ALIAS_FIELD2)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_GENERAL_ALIAS_FIELD3)));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// When the home item reaches the fragment, it opens a new ActivitySettings and
			// consumes the event.
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), ActivitySettings.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class OnlinePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceManager localPreferenceManager = getPreferenceManager();
			localPreferenceManager.setSharedPreferencesName(AppSettings.getInstanceOrNull().preferencesName);
			localPreferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
			addPreferencesFromResource(R.xml.pref_online);
			setHasOptionsMenu(true);

			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_ONLINE_SERVER)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_ONLINE_PORT)));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), ActivitySettings.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class UpdateAppPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceManager localPreferenceManager = getPreferenceManager();
			localPreferenceManager.setSharedPreferencesName(AppSettings.getInstanceOrNull().preferencesName);
			localPreferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
			addPreferencesFromResource(R.xml.pref_updateapp);
			setHasOptionsMenu(true);

			// The summary listener writes each stored value into its preference's summary.
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_UPDATEAPP_SERVER)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_UPDATEAPP_USER)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_UPDATEAPP_PASS)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_UPDATEAPP_DIR)));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), ActivitySettings.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ExchangePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceManager localPreferenceManager = getPreferenceManager();
			localPreferenceManager.setSharedPreferencesName(AppSettings.getInstanceOrNull().preferencesName);
			localPreferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
			addPreferencesFromResource(R.xml.pref_obmen);
			setHasOptionsMenu(true);

			// The same key strings are passed to findPreference again just below, so any rename
			// must be made in both places.
			bindPreferenceSummaryToValue(findPreference("ObmenDir"));
			bindPreferenceSummaryToValue(findPreference("ObmenUserName"));
			bindPreferenceSummaryToValue(findPreference("ObmenPass"));
			bindPreferenceSummaryToValue(findPreference("ObmenDomain"));
			EditTextPreference hostFTP = (EditTextPreference) findPreference("ObmenDir");
			EditTextPreference userNameFTP = (EditTextPreference) findPreference("ObmenUserName");
			EditTextPreference passwordFTP = (EditTextPreference) findPreference("ObmenPass");
			EditTextPreference domainNameFTP = (EditTextPreference) findPreference("ObmenDomain");

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), ActivitySettings.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ScannerPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceManager localPreferenceManager = getPreferenceManager();
			localPreferenceManager.setSharedPreferencesName(AppSettings.getInstanceOrNull().preferencesName);
			localPreferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
			addPreferencesFromResource(R.xml.pref_scanner);
			setHasOptionsMenu(true);

			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_SCAN_BROADCAST_ACTION)));
			bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.pref_SCAN_BROADCAST_KEY)));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), ActivitySettings.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Settings are reloaded first so that dbName below holds the value just edited rather than
		// the one from before this screen opened.
		AppSettings.getInstanceOrNull().loadSettings();
		// The open database is closed before a new one opens at the possibly different path.
		PurchaseDatabase.getInstance().close();
		// One-element array used as an out parameter: a failing call puts its message in error[0]
		// for the toast.
		String error[] = new String[1];
		// The path is databaseDir and dbName joined directly, so databaseDir must already end with
		// a separator.
		if (!PurchaseDatabase.getInstance().openDatabase(AppEnvironment.getInstance().databaseDir + AppSettings.getInstanceOrNull().dbName, error))
			Toast.makeText(this, error[0], Toast.LENGTH_LONG).show();
		// Tables are created in whatever database is current after the open step, and this step
		// reports its own error separately.
		if (!PurchaseDatabase.getInstance().createAllTables(error))
			Toast.makeText(this, error[0], Toast.LENGTH_LONG).show();
		// The activity closes only after the database has been reopened.
		super.onBackPressed();
	}

	/**
	 * One static listener is shared by every bound preference. It returns true, so Android accepts
	 * and saves each new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			CharSequence summary = stringValue;
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value not in the entry values, and the summary
				// then becomes null, which clears it.
				int index = listPreference.findIndexOfValue(stringValue);
				summary = (index >= 0 ? listPreference.getEntries()[index] : null);
			} else {
				String key = preference.getKey();
				// Keys are compared case-insensitively with the aliases key, and every preference
				// that is not the aliases entry takes this branch.
				if (!key.equalsIgnoreCase(preference.getContext().getApplicationContext().getResources().getString(R.string.pref_GENERAL_ALIASES))) {
					// The summary is set before the aliases entry is rebuilt, because the combined
					// text reads the sub-preferences' summaries and must see this new value.
					preference.setSummary(stringValue);
					if (key.toLowerCase().contains("alias")) {
						Preference aliasPreference = preference.getPreferenceManager().findPreference(preference.getContext().getApplicationContext().getResources().getString(R.string.pref_GENERAL_ALIASES));
						bindPreferenceSummaryToValue(aliasPreference);
					}
					// This early return skips the setSummary at the end of the method, since the
					// summary was already set above.
					return true;
				} else { // Ключ отредактированной настройки pref_GENERAL_ALIASES
					// The value passed for the aliases entry is ignored. For example, with Date1
					// summary "Arrival" and Field1 "Lot" and the rest empty, the lines become
					// "Дата1: Arrival\nПоле1: Lot\n".
					summary = "";
					Preference subpref = preference.getPreferenceManager().findPreference(preference.getContext().getApplicationContext().getResources().getString(R.string.pref_GENERAL_ALIAS_DATE1));
					if (subpref.getSummary() != null) {
						String tmp = subpref.getSummary().toString();
						if (!TextUtils.isEmpty(tmp))
							summary = summary + String.format("%s: %s\n", "Дата1", tmp);
					}
					subpref = preference.getPreferenceManager().findPreference(preference.getContext().getApplicationContext().getResources().getString(R.string.pref_GENERAL_ALIAS_DATE2));
					if (subpref.getSummary() != null) {
						String tmp = subpref.getSummary().toString();
						if (!TextUtils.isEmpty(tmp))
							summary = summary + String.format("%s: %s\n", "Дата2", tmp);
					}
					subpref = preference.getPreferenceManager().findPreference(preference.getContext().getApplicationContext().getResources().getString(R.string.pref_GENERAL_ALIAS_FIELD1));
					if (subpref.getSummary() != null) {
						String tmp = subpref.getSummary().toString();
						if (!TextUtils.isEmpty(tmp))
							summary = summary + String.format("%s: %s\n", "Поле1", tmp);
					}
					subpref = preference.getPreferenceManager().findPreference(preference.getContext().getApplicationContext().getResources().getString(R.string.pref_GENERAL_ALIAS_FIELD2));
					if (subpref.getSummary() != null) {
						String tmp = subpref.getSummary().toString();
						if (!TextUtils.isEmpty(tmp))
							summary = summary + String.format("%s: %s\n", "Поле2", tmp);
					}
					subpref = preference.getPreferenceManager().findPreference(preference.getContext().getApplicationContext().getResources().getString(R.string.pref_GENERAL_ALIAS_FIELD3));
					if (subpref.getSummary() != null) {
						String tmp = subpref.getSummary().toString();
						if (!TextUtils.isEmpty(tmp))
							summary = summary + String.format("%s: %s\n", "Поле3", tmp);
					}
					// Only the final newline is stripped, giving "Дата1: Arrival\nПоле1: Lot" in
					// the example. An all-empty result stays "" and clears the summary.
					if (!summary.equals(""))
						summary = StringHelper.removeTrailing((String) summary, "\n");
				}
			}
			// Only list preferences and the aliases entry reach this line.
			preference.setSummary(summary);
			return true;
		}
	};

	/**
	 * Attaches the shared listener, then calls it once with the stored value, so the summaries
	 * show as soon as the screen opens.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryListener);
		// The initial value comes from AppSettings' named preferences, and a missing key gives "".
		sBindPreferenceSummaryListener.onPreferenceChange(preference, AppSettings.getInstanceOrNull().getNamedPreferences().getString(preference.getKey(), ""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up goes through onBackPressed, so the settings reload and database reopen also
			// happen on this path.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static boolean isXLargeScreen(Context context) {
		// Only the size bits of screenLayout are compared, so large or smaller screens give false
		// and extra-large gives true.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
