/*
 * Keeps an EditText in a dd/mm/yy mask. On each change the text is cut to its digits and padded
 * with the rest of the pattern while fewer than six are typed, or turned into a real date once six
 * exist. It is then written back with slashes, and the cursor is set just after the typed digits.
 */
package by.evmetia.purchase;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;

public class DateMaskWatcher implements TextWatcher {
  private boolean firstEdit = true;
  private EditText editText;
  private String previousText = "";
  private String pattern = "DDMMYY";
  private Calendar calendar = Calendar.getInstance();

  DateMaskWatcher(EditText editText, String pattern) {
    this.editText = editText;
    if (pattern != null)
      this.pattern = pattern;
  }

  public void reset() {
    firstEdit = true;
  }

  public void afterTextChanged(Editable s) {
  }

  /**
   * Clamps month to 1..12 and day to that month's length: "310224" becomes "290224", as February
   * 2024 has 29 days.
   */
  public String formatDate(String dt) {
    int day = Integer.parseInt(dt.substring(0, 2));
    int month = Integer.parseInt(dt.substring(2, 4));
    int year = Integer.parseInt(dt.substring(4, 6)) + 2000;

    if (month < 1) {
      month = 1;
    } else if (month > 12) {
      month = 12;
    }
    // Day 1 first, so that today's day of month can't roll a short month into the next one.
    calendar.set(Calendar.DATE, 1);
    calendar.set(Calendar.MONTH, month - 1);

    if (year < 1900) {
      year = 1900;
    } else if (year > 2100) {
      year = 2100;
    }
    calendar.set(Calendar.YEAR, year);

    if (day > calendar.getActualMaximum(Calendar.DATE)) {
      day = calendar.getActualMaximum(Calendar.DATE);
    }
    return String.format("%02d%02d%02d", day, month, year - 2000);
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (!s.toString().equals(previousText)) {
      String text = s.toString().replaceAll("[^\\d.]|\\.", "");
      String mask = previousText.replaceAll("[^\\d.]|\\.", "");
      // The cursor goes after the digits plus one per slash passed: "1503" gives 4 + 2 = 6, just
      // past "15/03/".
      int cp = text.length();

      for (int i = 2; i <= text.length() && i < 6; i += 2) {
        cp++;
      }
      // The same digits as before mean only a slash was deleted, so the cursor steps back one.
      if (text.equals(mask)) {
        cp--;
      }

      if (text.length() < 6)
        text = text + pattern.substring(text.length());
      else
        text = formatDate(text);

      // Only on the first edit, with the year slot still matching the characters compared here and
      // the month slot free of the letter checked, the current year is put in and the cursor moved
      // past it; reset() re-arms this.
      if (text.substring(4, 6).equals("ГГ") && !text.substring(2, 4).contains("М") && firstEdit) {
        firstEdit = false;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - 2000;

        String withYear = String.format("%s%s%s", text.substring(0, 2), text.substring(2, 4), String.valueOf(year));
        cp = cp + 2;
        text = formatDate(withYear);
      }

      String result = String.format("%s/%s/%s", text.substring(0, 2), text.substring(2, 4), text.substring(4, 6));

      if (cp < 0)
        cp = 0;
      // Stored before setText, so the re-entrant onTextChanged that setText triggers sees equal
      // text and returns at once.
      previousText = result;
      editText.setText(result);
      editText.setSelection(cp >= previousText.length() ? previousText.length() : cp);
    }
  }

}
