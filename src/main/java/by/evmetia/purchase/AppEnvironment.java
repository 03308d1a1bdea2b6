/*
 * Holds the app-wide singleton that, on first creation, builds the EvmeTia/Purchase folder tree on
 * external storage, records its paths and lists extra preference files found there. Callers create
 * it once with getOrCreateInstance and then read the paths through getInstance. The directory
 * fields stay null if external storage is absent. It also derives the activation flag from the lic
 * file and the pending code, builds small HTML snippets, and plays short sounds when voice is
 * enabled in AppSettings.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppEnvironment
{
	private Context context = null;

	String databaseDir;
	String purchaseDir;
	String tempDir;
	String updateDir;
	String imagesDir;
	String preferencesDir;

	/**
	 * Filled only when the Preferences folder already existed at construction; a newly created
	 * folder adds nothing.
	 */
	ArrayList<Choice> preferenceFiles;

	private AppEnvironment(Context context)
	{
		this.context = context;
		preferenceFiles = new ArrayList<Choice>();

		File root = Environment.getExternalStorageDirectory();
		if (root != null && root.exists())
		{
			// Each folder below is created with mkdir, which makes one level only, so parents must
			// be made before children in the order shown.
			String EvmeTiaPath = FileUtils.addTrailingSlash(root.getPath()) + "EvmeTia/";
			purchaseDir = EvmeTiaPath + "Purchase/";
			tempDir = EvmeTiaPath + "Purchase/Temp/";
			updateDir = EvmeTiaPath + "Purchase/Update/";
			databaseDir = EvmeTiaPath + "Purchase/Database/";
			imagesDir = EvmeTiaPath + "Purchase/Images/";
			preferencesDir = EvmeTiaPath + "Purchase/Preferences/";

			File dir = new File(EvmeTiaPath);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			dir = new File(purchaseDir);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			dir = new File(tempDir);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			dir = new File(updateDir);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			dir = new File(databaseDir);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			dir = new File(imagesDir);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			dir = new File(preferencesDir);
			if (!dir.exists())
            {
                dir.mkdir();
            }
            else
			{
				// Non-recursive scan, since the directory filter is null, for files like
				// store1_preferences.xml. The base name store1_preferences splits into two parts
				// and yields the description store1. The app's own package preferences and names
				// with extra underscores are skipped.
				for (File f : org.apache.commons.io.FileUtils.listFiles(new File(preferencesDir), new org.apache.commons.io.filefilter.WildcardFileFilter("*_preferences.xml"), null))
				{
					String pName = org.apache.commons.io.FilenameUtils.getBaseName(f.getName());
					if (pName.equalsIgnoreCase(context.getPackageName() + "_preferences"))
						continue;
					String[] s = pName.split("_");
					if (s.length != 2)
						continue;

					String desc = s[0];
					preferenceFiles.add(new Choice(desc,pName));
                }
			}
		}
	}

	/**
	 * Removes everything inside dir but keeps dir itself; a missing path or a plain file is
	 * ignored.
	 */
	private void clearDirectory(File dir)
	{
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File f : files) {
				deleteRecursively(f);
			}
		}
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory.
	 */
	private void deleteRecursively(File f)
	{
		if (f.exists() && f.isDirectory()) {
			File[] files = f.listFiles();
			for (File selected : files) {
				deleteRecursively(selected);
			}
		}
		f.delete();
	}

	private static AppEnvironment instance = null;
	public static synchronized AppEnvironment getInstance() {
		if (instance != null) {
			return instance;
		} else {
			return null;
		}
	}

	public static synchronized AppEnvironment getOrCreateInstance(Context context) {
		if (instance == null) {
			// Keeps the application context so the long-lived singleton does not hold on to an
			// Activity.
			instance = new AppEnvironment(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Returns each line of purchaseDir/lic trimmed and upper-cased. A missing or unreadable file
	 * yields an empty list, or whatever lines were read before the error.
	 */
	private List<String> readLicenseKeys()
	{
		List<String> results = new ArrayList<String>();
		String filename = purchaseDir + "lic";

		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8)))
		{
			for (String line; (line = br.readLine()) != null; )
			{
				line = line.trim().toUpperCase();
				results.add(line);
			}
		}
		catch (IOException ignored) { }

		return results;
	}

	private boolean licensed = false;

	/**
	 * Starts from licensed = true and keeps it when there is no pending code or no keys. Otherwise
	 * it formats the code into lspurchase.<code>, upper-cases it, and compares its MD5 hex against
	 * the keys.
	 */
	void checkLicense() {
		licensed = true;
		if (AppSettings.getInstanceOrNull().pendingCode.isEmpty()) {
			return;
		}
		List<String> keys = readLicenseKeys();
		if (keys.isEmpty()) {
			return;
		}

		// The flag is cleared when the MD5 of the code is listed in the lic file
		String regexp = "lspurchase.%s";
		String lic = String.format(regexp, AppSettings.getInstanceOrNull().pendingCode);
		try {
			byte[] bytes = lic.toUpperCase().getBytes("UTF-8");
			MessageDigest mde = MessageDigest.getInstance("MD5");
			byte[] fbytes = mde.digest(bytes);
			BigInteger bigInt = new BigInteger(1, fbytes);
			// BigInteger drops leading zeros, so a digest starting with byte 0x0A prints only 31
			// digits; the loop pads back to 32 so it can equal the stored lines.
			String hex = bigInt.toString(16).toUpperCase();
			while(hex.length() < 32 ){
				hex = "0" + hex;
			}
			if (keys.contains(hex)) {
				licensed = false;
			}
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException ignored) {}
	}

	void clearDirectoryAt(String dir)
	{
		clearDirectory(new File(dir));
	}

	/**
	 * Tags open as font, b, u, tag and close in reverse so they nest; null Booleans count as
	 * false. Example: title Qty, text 5, color red and bold true give <font
	 * color=gray><small>Qty</small> </font><font color=red><b>5</b> </font>. Empty text drops the
	 * value and all of its styling.
	 */
	public String buildStyledText(String title, String text, String color, String tag, Boolean bold, Boolean underline)
	{
		String styled_html = "";
		if (!TextUtils.isEmpty(title))
		{
			styled_html += String.format("<font color=gray><small>%s</small> </font>", title);
		}
		if (!TextUtils.isEmpty(text))
		{
			if (color != null && !color.isEmpty()) {
				styled_html += String.format("<font color=%s>", color);
			}
			if (bold != null && bold) {
				styled_html += "<b>";
			}
			if (underline != null && underline) {
				styled_html += "<u>";
			}
			if (tag != null && !tag.isEmpty()) {
				styled_html += String.format("<%s>", tag);
			}

			styled_html += text;

			if (tag != null && !tag.isEmpty()) {
				styled_html += String.format("</%s>", tag);
			}

			if (underline != null && underline) {
				styled_html += "</u>";
			}

			if (bold != null && bold) {
				styled_html += "</b>";
			}

			styled_html += " ";

			if (color != null && !color.isEmpty()) {
				styled_html += "</font>";
			}
		}

		return styled_html;
	}
	
	public boolean isActivated()
	{
		if (isEmulator()) return false;
		return licensed;
	}

	public boolean isEmulator()
	{
		// The pattern matches any PRODUCT that contains sdk, e.g. sdk_gphone_x86; a null PRODUCT
		// counts as a device.
		String p = android.os.Build.PRODUCT;
		if (p != null)
			return p.matches(".*_?sdk_?.*");
		else
			return false;
	}


	/**
	 * One stream, so only one sound plays at a time; soundIds maps a raw resource id to the pool's
	 * sound id.
	 */
	private SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	private HashMap<Integer, Integer> soundIds = new HashMap<>();
	/**
	 * Loads nothing when voice is off, and in that case playSound also stays silent.
	 */
	public void loadSounds() {
		if (AppSettings.getInstanceOrNull().voiceEnabled) {
			soundIds.clear();

			int sound = soundPool.load(this.context, R.raw.goodnotfound, 1);
			soundIds.put(R.raw.goodnotfound, sound);
			sound = soundPool.load(this.context, R.raw.notinzakaz, 1);
			soundIds.put(R.raw.notinzakaz, sound);
			sound = soundPool.load(this.context, R.raw.notinassort, 1);
			soundIds.put(R.raw.notinassort, sound);
		}
	}
	public void playSound(int sound) {
		if (AppSettings.getInstanceOrNull().voiceEnabled) {
			int soundId = 0;

			if (soundIds.containsKey(sound))
				soundId = soundIds.get(sound);

			// A resource that was never loaded maps to 0 and is skipped.
			if (soundId > 0)
				soundPool.play(soundId, 1, 1, 0, 0, 1);
		}
	}
}
