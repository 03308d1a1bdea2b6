package app.lib.text.util;

public class StringHelper
{
	/**
	 * Drops every trailing repetition of suffix: ("a\n\n", "\n") gives "a".
	 */
	public static String removeTrailing (String text, String suffix)
	{
		while (!suffix.isEmpty() && text.endsWith(suffix))
			text = text.substring(0, text.length() - suffix.length());
		return text;
	}
}
