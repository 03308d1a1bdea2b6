/*
 * Checks text against a SimpleDateFormat pattern with lenient parsing off, so out-of-range fields
 * such as a 13th month fail, and keeps the parsed Date.
 */
package by.evmetia.purchase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateValidator {

  private Date date;
  private String text;
  private String format;

  DateValidator(String text, String format) {
    this.text = text;
    this.format = format;
  }

  public Date getDate() {
    return date;
  }

  public boolean isValid() {
    return parseDate(this.text, this.format);
  }

  public boolean parseDate(String value, String format) {
    if ( value == null ) {
      return false;
    }

    SimpleDateFormat sdf = new SimpleDateFormat(format);
    sdf.setLenient(false);

    try {
      // date is overwritten only on success; a failed parse leaves the previous value in place.
      this.date = sdf.parse(value);
    } catch (ParseException e) {
      return false;
    }

    return true;
  }
}
