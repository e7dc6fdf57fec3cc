// Stand-in for the maker's logging library, which can't be had: a log text for a throwable.
package biz.garrinor.logging.core;

import org.apache.commons.lang.exception.ExceptionUtils;

public class MessageBuilder {

  private final StringBuilder message = new StringBuilder();

  /**
   * Adds the throwable with its stack trace and causes.
   */
  public MessageBuilder addThrowable(Throwable throwable) {
    message.append(ExceptionUtils.getFullStackTrace(throwable));
    return this;
  }

  public String getMessage() {
    return message.toString();
  }
}
