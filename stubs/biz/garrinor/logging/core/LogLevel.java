// Stand-in for the maker's logging library, which can't be had: the levels its callers use.
package biz.garrinor.logging.core;

import java.util.logging.Level;

public enum LogLevel {
  TRACE(Level.FINEST), INFO(Level.INFO), WARN(Level.WARNING), ERROR(Level.SEVERE);

  private final Level level;

  LogLevel(Level level) {
    this.level = level;
  }

  public Level toLevel() {
    return level;
  }
}
