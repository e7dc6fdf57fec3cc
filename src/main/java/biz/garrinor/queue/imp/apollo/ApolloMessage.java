/*
 * A Message built from broker data that also records a numeric id, set after the superclass
 * constructor runs.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.queue.core.Message;

class ApolloMessage extends Message {

  public ApolloMessage(long id, String message) {
    super(message);
    this.id = id;
  }

  public ApolloMessage(long id, String key, String message) {
    super(key, message);
    this.id = id;
  }
}
