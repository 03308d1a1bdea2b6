/*
 * Checks an FTP server for a newer app build and downloads it on request. checkForUpdate runs a
 * background task that logs in, enters the android folder and an optional subfolder, downloads
 * evmetia-purchase.ver into tempDir, and reads VERSIONCODE and VERSIONNAME from it as properties.
 * showUpdateResult then offers the update or reports the result. Accepting runs downloadUpdate,
 * which fetches evmetia-purchase.apk the same way behind a progress dialog and hands off to
 * MainActivity.installApk. Both tasks share one FTPClient, and the context must be an Activity.
 */
package by.evmetia.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;

public class UpdateManager
{
	private Context context;
	private org.apache.commons.net.ftp.FTPClient ftpClient;

	public UpdateManager(Context context) {
		this.context = context;
		ftpClient = new org.apache.commons.net.ftp.FTPClient();
	}

	/**
	 * success_data is used only on success: index 0 holds the server's version code as a Long and
	 * index 1 holds its name.
	 */
	private void showUpdateResult(boolean showIfLatest, boolean success, String errorOrNull, Object[] success_data)
	{
		if (!success)
		{
			Toast.makeText(this.context, errorOrNull, Toast.LENGTH_LONG).show();
		}
		else
		{
			android.support.v7.app.AlertDialog.Builder builder = null;
			Long versionCode = (Long)success_data[0];
			// Only a server code above the fixed constant 1100000018 offers the download; any
			// other value is reported as the latest version.
			if (versionCode.longValue() > 1100000018L)
			{
				builder = new android.support.v7.app.AlertDialog.Builder(this.context);
				builder.setCancelable(false);
				builder.setTitle("Проверка обновления");
				builder.setMessage(String.format("Обновление доступно для загрузки.\nВерсия: %s\n\nЗагрузить и установить?",
						success_data[1]));
				builder.setNegativeButton(R.string.no, null);
				builder.setPositiveButton( 
						R.string.yes,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								downloadUpdate();
							}
						});
			}
			else
			{
				// With showIfLatest true, the message appears as a Snackbar on the view
				// R.id.content and the method returns before any dialog is built; otherwise the
				// message appears in a dialog.
				if (showIfLatest)
				{
					Snackbar.make(
							((Activity)this.context).findViewById(R.id.content),
							"У вас установлена последняя версия!",
							Snackbar.LENGTH_LONG)
							.show();
					return;
				}

				builder = new android.support.v7.app.AlertDialog.Builder(this.context);
				builder.setTitle("Проверка обновления");
				builder.setMessage("У вас установлена последняя версия!");
				builder.setNegativeButton(
						R.string.ok,
						null);
			}

			builder.create()
					.show();
		}
	}

	void checkForUpdate(boolean showIfLatest)
	{
		class VersionCheckTask extends AsyncTask<Void, Void, Boolean>
		{
			private String errorMessage = "";
			private Long versionCode = 0L;
			private String versionName = "";
			private boolean showIfLatest = false;

			VersionCheckTask(boolean showIfLatest) {
				this.showIfLatest = showIfLatest;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {
				try
				{
					OutputStream oos = null;
					File f = null;

					ftpClient.setControlEncoding("UTF-8");
					// Plain FTP on the default port 21 in passive mode, with server, user and
					// password taken from AppSettings.
					ftpClient.connect(AppSettings.getInstanceOrNull().updateAppServer, FTP.DEFAULT_PORT);
					ftpClient.enterLocalPassiveMode();
					boolean b = ftpClient.login(
							AppSettings.getInstanceOrNull().updateAppUser,
							AppSettings.getInstanceOrNull().updateAppPass);
					// Each failed step keeps the server's last reply as the message and returns
					// early, leaving the connection for onPostExecute to close.
					if (!b)
					{
						errorMessage = ftpClient.getReplyString();
						return false;
					}
					else
					{
						b = ftpClient.changeWorkingDirectory("android");
						if (!b)
						{
							errorMessage = ftpClient.getReplyString();
							return false;
						}

						if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().updateAppDir))
						{
							b = ftpClient.changeWorkingDirectory(AppSettings.getInstanceOrNull().updateAppDir);
							if (!b)
							{
								errorMessage = ftpClient.getReplyString();
								return false;
							}
						}

						f = new File(AppEnvironment.getInstance().tempDir + "evmetia-purchase.ver");

						oos = new BufferedOutputStream(new FileOutputStream(f));

						// The version file is text, so it is fetched in ASCII mode; the APK later
						// uses binary mode so its bytes are not altered.
						ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
						b = ftpClient.retrieveFile("evmetia-purchase.ver", oos);
						if (!b)
						{
							oos.close();
							errorMessage = ftpClient.getReplyString();
							return false;
						}

						oos.close();

						ftpClient.logout();
						ftpClient.disconnect();

						// The file is parsed as Java properties, so it needs lines such as
						// VERSIONCODE=123 and VERSIONNAME=1.2.
						try {
							versionCode = Long.valueOf(
									FileUtils.readProperty(
											"VERSIONCODE", 
											AppEnvironment.getInstance().tempDir + "evmetia-purchase.ver", 
											context));
							versionName = FileUtils.readProperty(
									"VERSIONNAME", 
									AppEnvironment.getInstance().tempDir + "evmetia-purchase.ver", 
									context);
						} catch (FileNotFoundException ex) {
							errorMessage = ex.toString();
							return false;
						}

						return true;
					}
				}
				catch (IOException ex)
				{
					errorMessage = ex.toString();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Runs on the UI thread after doInBackground and closes any connection left open
				// by an early return or an exception.
				if (ftpClient.isConnected())
					try {
						ftpClient.disconnect();
					} catch (IOException ignored) {}

				if (!success)
				{
					showUpdateResult(showIfLatest, false, errorMessage, null);
				}
				else
				{
					Object[] success_data = { versionCode, versionName };
					showUpdateResult(showIfLatest, true, null, success_data);
				}

				super.onPostExecute(success);
			}
		}

		VersionCheckTask task = new VersionCheckTask(showIfLatest);
		task.execute();
	}

	void downloadUpdate()
	{
		class ApkDownloadTask extends ProgressTask
		{
			private String errorMessage = "";

			public ApkDownloadTask(Context context) {
				super(context);
			}

			@Override
			protected void onPreExecute() {
				dialog.setTitle("Загрузка обновления");
				postStatus("Идет загрузка обновления", true);
				dialog.setCancelable(false);

				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {

				try
				{
					OutputStream oos = null;
					File f = null;

					ftpClient.setControlEncoding("UTF-8");
					ftpClient.connect(AppSettings.getInstanceOrNull().updateAppServer, FTP.DEFAULT_PORT);
					ftpClient.enterLocalPassiveMode();
					boolean b = ftpClient.login(
							AppSettings.getInstanceOrNull().updateAppUser,
							AppSettings.getInstanceOrNull().updateAppPass);
					if (!b)
					{
						errorMessage = ftpClient.getReplyString();
						return false;
					}

					b = ftpClient.changeWorkingDirectory("android");
					if (!b)
					{
						errorMessage = ftpClient.getReplyString();
						return false;
					}

					if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().updateAppDir))
					{
						b = ftpClient.changeWorkingDirectory(AppSettings.getInstanceOrNull().updateAppDir);
						if (!b)
						{
							errorMessage = ftpClient.getReplyString();
							return false;
						}
					}

					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

					f = new File(AppEnvironment.getInstance().tempDir + "evmetia-purchase.apk");
					oos = new BufferedOutputStream(new FileOutputStream(f));

					b = ftpClient.retrieveFile("evmetia-purchase.apk", oos);
					if (!b)
					{
						oos.close();
						errorMessage = ftpClient.getReplyString();
						return false;
					}

					oos.close();

					ftpClient.logout();
					ftpClient.disconnect();

					return true;
				}
				catch (IOException ex)
				{
					errorMessage = ex.toString();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (ftpClient.isConnected())
					try {
						ftpClient.disconnect();
					} catch (IOException ignored) {}

				// The ProgressTask dialog is made cancelable again once the download has ended.
				dialog.setCancelable(true);

				if (!success)
				{
					postError(errorMessage);
				}
				else
				{
					// On success the APK sits at tempDir/evmetia-purchase.apk, and the context is
					// cast to MainActivity to install it.
					dialog.dismiss();
					((MainActivity)UpdateManager.this.context).installApk();
				}

				super.onPostExecute(success);
			}
		}

		ApkDownloadTask downloadTask = new ApkDownloadTask(this.context);
		downloadTask.execute();
	}
}
