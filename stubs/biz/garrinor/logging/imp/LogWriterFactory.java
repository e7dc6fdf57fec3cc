// Stand-in for the maker's logging library, which can't be had: writes through java.util.logging,
// to the logger named after the class that logs.
package biz.garrinor.logging.imp;

import biz.garrinor.logging.core.LogWriter;

import java.util.logging.Logger;

public final class LogWriterFactory {

  private LogWriterFactory() {
  }

  public static LogWriter makeLogWriter() {
    return (level, source, message) ->
        Logger.getLogger(source.getName()).logp(level.toLevel(), source.getName(), null, message);
  }
}
