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

public class UpdateManager
{
	private Context context;
	private d.a.a.d.f.b_2 ftpClient;

	public UpdateManager(Context context) {
		this.context = context;
		ftpClient = new d.a.a.d.f.b_2();
	}

	private void showUpdateResult(boolean showIfLatest, boolean success, String errorOrNull, Object[] success_data)
	{
		if (!success)
		{
			Toast.makeText(this.context, errorOrNull, Toast.LENGTH_LONG).show();
		}
		else
		{
			android.support.v7.app.c_2.a_2 builder = null;
			Long versionCode = (Long)success_data[0];
			if (versionCode.longValue() > 1100000018L)
			{
				builder = new android.support.v7.app.c_2.a_2(this.context);
				builder.d(false);
				builder.m("Проверка обновления");
				builder.i(String.format("Обновление доступно для загрузки.\nВерсия: %s\n\nЗагрузить и установить?",
						success_data[1]));
				builder.j(R.string.no, null);
				builder.l( 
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
				if (showIfLatest)
				{
					Snackbar.o(
							((Activity)this.context).findViewById(R.id.content),
							"У вас установлена последняя версия!",
							0)
							.l();
					return;
				}

				builder = new android.support.v7.app.c_2.a_2(this.context);
				builder.m("Проверка обновления");
				builder.i("У вас установлена последняя версия!");
				builder.j(
						R.string.ok,
						null);
			}

			builder.a()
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

					ftpClient.R("UTF-8");
					ftpClient.e(AppSettings.getInstanceOrNull().updateAppServer, 21);
					ftpClient.c0();
					boolean b = ftpClient.l0(
							AppSettings.getInstanceOrNull().updateAppUser,
							AppSettings.getInstanceOrNull().updateAppPass);
					if (!b)
					{
						errorMessage = ftpClient.F();
						return false;
					}
					else
					{
						b = ftpClient.a0("android");
						if (!b)
						{
							errorMessage = ftpClient.F();
							return false;
						}

						if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().updateAppDir))
						{
							b = ftpClient.a0(AppSettings.getInstanceOrNull().updateAppDir);
							if (!b)
							{
								errorMessage = ftpClient.F();
								return false;
							}
						}

						f = new File(AppEnvironment.getInstance().tempDir + "evmetia-purchase.ver");

						oos = new BufferedOutputStream(new FileOutputStream(f));

						ftpClient.p0(0);
						b = ftpClient.o0("evmetia-purchase.ver", oos);
						if (!b)
						{
							oos.close();
							errorMessage = ftpClient.F();
							return false;
						}

						oos.close();

						ftpClient.m0();
						ftpClient.f();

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
				if (ftpClient.m())
					try {
						ftpClient.f();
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

					ftpClient.R("UTF-8");
					ftpClient.e(AppSettings.getInstanceOrNull().updateAppServer, 21);
					ftpClient.c0();
					boolean b = ftpClient.l0(
							AppSettings.getInstanceOrNull().updateAppUser,
							AppSettings.getInstanceOrNull().updateAppPass);
					if (!b)
					{
						errorMessage = ftpClient.F();
						return false;
					}

					b = ftpClient.a0("android");
					if (!b)
					{
						errorMessage = ftpClient.F();
						return false;
					}

					if (!TextUtils.isEmpty(AppSettings.getInstanceOrNull().updateAppDir))
					{
						b = ftpClient.a0(AppSettings.getInstanceOrNull().updateAppDir);
						if (!b)
						{
							errorMessage = ftpClient.F();
							return false;
						}
					}

					ftpClient.p0(2);

					f = new File(AppEnvironment.getInstance().tempDir + "evmetia-purchase.apk");
					oos = new BufferedOutputStream(new FileOutputStream(f));

					b = ftpClient.o0("evmetia-purchase.apk", oos);
					if (!b)
					{
						oos.close();
						errorMessage = ftpClient.F();
						return false;
					}

					oos.close();

					ftpClient.m0();
					ftpClient.f();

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
				if (ftpClient.m())
					try {
						ftpClient.f();
					} catch (IOException ignored) {}

				dialog.setCancelable(true);

				if (!success)
				{
					postError(errorMessage);
				}
				else
				{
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
