// Stand-in for the maker's time library, which can't be had: date formatting.
package biz.garrinor.util.time;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtils {

  private DateTimeUtils() {
  }

  public static String format(Date date, String pattern) {
    return new SimpleDateFormat(pattern).format(date);
  }
}
