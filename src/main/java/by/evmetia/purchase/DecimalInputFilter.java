/*
 * Restricts text typed into a field to a number within the two bounds, with at most maxDecimals
 * fractional digits, accepting either '.' or ',' as the separator.
 */
package by.evmetia.purchase;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter
{
    private double minValue;
    private double maxValue;
    private int maxDecimals;

    public DecimalInputFilter(double minValue, double maxValue, int maxDecimals)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.maxDecimals = maxDecimals;
    }

    // Bounds may be given in either order
    private boolean isInRange(double a, double b, double value)
    {
        return b > a
                ? value >= a && value <= b
                : value >= b && value <= a;
    }

    @Override
    public CharSequence filter (
            CharSequence source,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend)
    {
        int dotPos;
        int len = dest.length();

        // dotPos becomes the index of the first separator already in the text, or -1 if there is
        // none.
        for (dotPos = 0; dotPos < len; dotPos++)
        {
            char c = dest.charAt(dotPos);
            if (c == '.' || c == ',') {
                break;
            }
        }
        if (dotPos >= len) {
            dotPos = -1;
        }

        try
        {
            // Builds the text as it would be after the edit. Text that does not parse, such as an
            // empty string, a lone minus or a number with a comma, skips the range check.
            double newVal = Double.parseDouble(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, len));
            if (!isInRange(minValue, maxValue, newVal))
            {
                return "";
            }
        }
        catch (NumberFormatException nfe)
        {
        }

        if (dotPos >= 0)
        {
            if (source.toString().equals(".") || source.toString().equals(","))
            {
                return "";
            }
            // Edits before the separator are not limited by the decimal count.
            if (dend <= dotPos) {
                return null;
            }

            // Counts the separator plus the existing fractional digits. With maxDecimals 2, the
            // text 1. gives 1 and 1.2 gives 2, so both accept a digit; 1.23 gives 3, so a third
            // digit is refused.
            int decimals = len - dotPos;

            if (decimals <= maxDecimals) {
                return null;
            }

            return "";
        }

        return null;
    }
}
