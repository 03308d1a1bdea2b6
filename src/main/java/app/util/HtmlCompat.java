/*
 * Parses an HTML string into a Spanned, with legacy mode on Android N and newer and the
 * one-argument call before that.
 */
package app.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlCompat
{
	@SuppressWarnings("deprecation")
	public static Spanned toSpannedHtml (String source)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(source);
	}
}
