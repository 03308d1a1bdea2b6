/*
 * Static helpers for a non-cancelable alert with a single OK button, and for parsing HTML into
 * Spanned text across Android versions.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;

public class DialogUtils {

   public static void showAlert(Context context, String text, String title) {

      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setCancelable(false);
      // Default title, replaced after create() when a non-null title is passed; showWarning passes
      // null and so keeps it.
      builder.setTitle("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435!");
      builder.setMessage(text);
      builder.setIconAttribute(android.R.attr.alertDialogIcon);
      builder.setNegativeButton(R.string.ok, null);
      AlertDialog dialog = builder.create();

      if (title!=null) dialog.setTitle(title);

      dialog.show();
   }

   public static void showWarning(Context context, String text) {
      showAlert(context, text,null);
   }

   public static Spanned fromHtml(String html) {
      // API 24 and above take a mode flag; older releases only offer the one-argument form.
      return Build.VERSION.SDK_INT>=Build.VERSION_CODES.N
         ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
         : Html.fromHtml(html);
   }
}
