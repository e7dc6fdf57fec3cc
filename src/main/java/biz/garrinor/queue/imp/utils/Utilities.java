package biz.garrinor.queue.imp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class Utilities {

  private static final String QUOTE = "\"";

  private Utilities() {
  }

  /**
   * The values of the map, in its order, as one line of CSV. A value holding a comma, a quote or a
   * line break is quoted, with its quotes doubled; a null value is an empty field.
   */
  public static String toCsv(Map<String, Object> map) {
    List<String> fields = new ArrayList<String>();
    for (Object value : map.values()) {
      String field = value == null ? "" : value.toString();
      if (StringUtils.containsAny(field, ",\"\r\n")) {
        field = QUOTE + field.replace(QUOTE, QUOTE + QUOTE) + QUOTE;
      }
      fields.add(field);
    }
    return StringUtils.join(fields, ",");
  }
}
