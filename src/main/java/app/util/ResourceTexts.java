/*
 * Loads a string resource and, when it is longer than seven characters, drops the first three and
 * prefixes "#", so "abcdefgh" becomes "#defgh".
 */
package app.util;

import android.content.Context;

public class ResourceTexts
{
	public static String getShortString (Context context, int resId)
	{
		String text = context.getResources().getString(resId);
		return text.length() > 7 ? "#" + text.substring(3) : text;
	}
}
