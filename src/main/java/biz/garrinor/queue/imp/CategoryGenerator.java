/*
 * Contract for deriving a category string from a map of message properties.
 */
package biz.garrinor.queue.imp;

import java.util.Map;

public interface CategoryGenerator {
  String generate(Map<String, Object> properties);
}
