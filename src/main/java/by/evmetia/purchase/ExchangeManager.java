/*
 * Moves files between the app's temp folder and an exchange folder set in AppSettings, which may
 * be an smb: share reached through jcifs or a local path. checkExchangeCatalog validates the
 * folder, and optionally base.zip. downloadBaseZip runs that check before copying base.zip into
 * tempDir, while uploadFile copies a temp file out without it. Failures return false and put their
 * text in message[0].
 */
package by.evmetia.purchase;

import android.app.Activity;
import android.content.Context;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.io.File;
import java.io.IOException;

public class ExchangeManager {
	public Context context;

	public ExchangeManager(Context context) {
		this.context = context;
	}

	/** The logon of every smb: access: Settings > Обмен's domain, user and password. */
	private jcifs.smb.NtlmPasswordAuthentication credentials() {
		return new jcifs.smb.NtlmPasswordAuthentication(
				AppSettings.getInstanceOrNull().obmenDomain,
				AppSettings.getInstanceOrNull().obmenUserName,
				AppSettings.getInstanceOrNull().obmenPass);
	}

	/**
	 * message must have at least one slot and is written only on failure. A blank folder setting
	 * fails before any access.
	 */
	public boolean checkExchangeCatalog(String[] message, boolean checkBaseZip) {
		if (AppSettings.getInstanceOrNull().obmenDir.trim().isEmpty()) {
			message[0] = "Не задан каталог обмена";
			return false;
		}
		if (AppSettings.getInstanceOrNull().obmenDir.startsWith("smb:")) {
			try {
				jcifs.smb.NtlmPasswordAuthentication credentials = credentials();
				SmbFile smbFile = new SmbFile(AppSettings.getInstanceOrNull().obmenDir, credentials);
				if (!smbFile.exists()) {
					message[0] = String.format("Не найден каталог %s", AppSettings.getInstanceOrNull().obmenDir);
					return false;
				}

				if (checkBaseZip) {
					String baseDir = FileUtils.addTrailingSlash(AppSettings.getInstanceOrNull().obmenDir);
					smbFile = new SmbFile(baseDir + "base.zip", credentials);
					if (!smbFile.exists()) {
						message[0] = String.format("Не найден файл %s", baseDir + "base.zip");
						return false;
					}
				}
			} catch (SmbException ex) {
				message[0] = ex.getMessage();
				return false;
			} catch (IOException ex) {
				message[0] = ex.getMessage();
				return false;
			}

		} else {
			File f = new File(AppSettings.getInstanceOrNull().obmenDir);
			if (!f.exists()) {
				message[0] = String.format("Не найден каталог %s", AppSettings.getInstanceOrNull().obmenDir);
				return false;
			}

			if (checkBaseZip) {
				String baseDir = FileUtils.addTrailingSlash(AppSettings.getInstanceOrNull().obmenDir);
				f = new File(baseDir + "base.zip");
				if (!f.exists()) {
					message[0] = String.format("Не найден файл %s", baseDir + "base.zip");
					return false;
				}
			}
		}

		return true;
	}

	public boolean downloadBaseZip(String[] message) {
		boolean success = checkExchangeCatalog(message, true);
		if (!success) {
			return false;
		}


		// Needs AppEnvironment already created with tempDir set; an existing temp copy is
		// overwritten.
		File file = new File(AppEnvironment.getInstance().tempDir + "base.zip");
		if (AppSettings.getInstanceOrNull().obmenDir.startsWith("smb:")) {
			try
			{
				jcifs.smb.NtlmPasswordAuthentication credentials = credentials();
				FileUtils.copySmbToLocal(
						new SmbFile(FileUtils.addTrailingSlash(AppSettings.getInstanceOrNull().obmenDir) + "base.zip", credentials),
						file);
			}
			catch (Exception ex)
			{
				message[0] = ex.toString();
				return false;
			}
		}

		else
		{
			try
			{
				FileUtils.copyFile(
						new File(FileUtils.addTrailingSlash(AppSettings.getInstanceOrNull().obmenDir) + "base.zip"),
						file);
			}
			catch (Exception ex)
			{
				message[0] = ex.toString();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the pending code held in AppSettings unchanged.
	 */
	String getLicenseKey() {
		return AppSettings.getInstanceOrNull().pendingCode;
	}

	public void refreshDocuments() {
		// context must be an Activity; the refresh runs only when it is ActivityDocuments, matched
		// by simple class name.
		Activity activity = (Activity) context;
		if (activity.getClass().getSimpleName().equalsIgnoreCase("ActivityDocuments")) {
			((ActivityDocuments) activity).refreshDocuments(null);
		}
	}

	public void exportDocuments(Long id) {

	}

	/**
	 * Copies tempDir/fileName to the same name in the exchange folder, replacing any file already
	 * there.
	 */
	public boolean uploadFile(String fileName, String[] message) {
		File file = new File(AppEnvironment.getInstance().tempDir + fileName);
		if (AppSettings.getInstanceOrNull().obmenDir.startsWith("smb:")) {
			try
			{
				jcifs.smb.NtlmPasswordAuthentication credentials = credentials();
				FileUtils.copyLocalToSmb(file,
						new SmbFile(FileUtils.addTrailingSlash(AppSettings.getInstanceOrNull().obmenDir) + fileName, credentials));
			}
			catch (Exception ex)
			{
				message[0] = ex.toString();
				return false;
			}
		}

		else
		{
			try
			{
				FileUtils.copyFile(
						file,
						new File(FileUtils.addTrailingSlash(AppSettings.getInstanceOrNull().obmenDir) + fileName));
			}
			catch (Exception ex)
			{
				message[0] = ex.toString();
				return false;
			}
		}
		return true;
	}
}
