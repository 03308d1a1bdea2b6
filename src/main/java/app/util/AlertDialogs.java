/*
 * Builds and immediately shows alert and yes/no confirmation dialogs. The shorter methods fill in
 * nulls and delegate: showAlert calls showAlertWithOk, and both confirm variants end in
 * showConfirmWithView. A null title falls back to the platform's standard alert title text.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialogs
{
	public static void showAlert (Context context, String message)
	{
		showAlertWithOk(context, message, null, null);
	}

	/**
	 * The OK label sits on the negative button, so a listener receives
	 * DialogInterface.BUTTON_NEGATIVE. Because the dialog is cancelable, back closes it without
	 * calling the listener.
	 */
	public static void showAlertWithOk (Context context, String message, String title, DialogInterface.OnClickListener onClickListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(title == null ? builder.getContext().getText(android.R.string.dialog_alert_title) : title);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNegativeButton(android.R.string.ok, onClickListener);
		builder.create().show();
	}

	public static void showConfirm (Context context, String message, DialogInterface.OnClickListener onClickListener)
	{
		showTitledConfirm(context, message, null, onClickListener);
	}

	public static void showTitledConfirm (Context context, String message, String title, DialogInterface.OnClickListener onClickListener)
	{
		showConfirmWithView(context, message, title, null, onClickListener);
	}

	public static void showConfirmWithView (Context context, String message, String title, View view, DialogInterface.OnClickListener onClickListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		// Not cancelable, so the dialog closes only through yes or no. One listener serves both
		// buttons and tells them apart by its which argument: BUTTON_POSITIVE for yes and
		// BUTTON_NEGATIVE for no.
		builder.setCancelable(false);
		builder.setTitle(title == null ? builder.getContext().getText(android.R.string.dialog_alert_title) : title);
		builder.setMessage(message);
		if (view != null)
			builder.setView(view);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNegativeButton(android.R.string.no, onClickListener);
		builder.setPositiveButton(android.R.string.yes, onClickListener);
		builder.create().show();
	}
}
