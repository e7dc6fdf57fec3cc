// Stand-in for the maker's logging library, which can't be had: one line to the log of a class.
package biz.garrinor.logging.core;

public interface LogWriter {
  void writeLog(LogLevel level, Class<?> source, String message);
}
