// Stand-in for the maker's configuration library, which can't be had: property value conversions.
package biz.garrinor.configuration.utils;

public final class PropertyUtils {

  private PropertyUtils() {
  }

  public static Integer toInteger(Object value) {
    return Integer.valueOf(String.valueOf(value).trim());
  }

  public static Long toLong(Object value) {
    return Long.valueOf(String.valueOf(value).trim());
  }
}
