// Stand-in for the maker's configuration library, which can't be had: selects properties by prefix.
package biz.garrinor.configuration.utils;

import java.util.Properties;

public final class ConfigurationUtils {

  private ConfigurationUtils() {
  }

  /**
   * The entries whose key starts with the prefix and a dot, with that removed: for the prefix
   * "apollobroker.producer", "apollobroker.producer.queuename" becomes "queuename".
   */
  public static Properties discoverAndRemovePrefix(Properties properties, String prefix) {
    String start = prefix + ".";
    Properties result = new Properties();
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith(start)) {
        result.setProperty(key.substring(start.length()), properties.getProperty(key));
      }
    }
    return result;
  }
}
