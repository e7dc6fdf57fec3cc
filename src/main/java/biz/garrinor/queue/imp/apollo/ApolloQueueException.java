/*
 * Wraps broker failures with a text and, optionally, the cause; methods throw it with no throws
 * clause, so it is unchecked.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.queue.core.CoreQueueException;

public class ApolloQueueException extends CoreQueueException {

  private static final long serialVersionUID = 2412409718406133614L;

  public ApolloQueueException(String message) {
    super(message);
  }

  public ApolloQueueException(String message, Throwable cause) {
    super(message, cause);
  }
}
