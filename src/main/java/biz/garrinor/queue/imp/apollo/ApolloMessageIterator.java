/*
 * Presents a JMS consumer as an iterator of text messages. hasNext receives the next message,
 * waiting up to the timeout, and stores it. next converts the stored message, taking its text, its
 * JMS timestamp as the id and its "key" string property. Each next must follow its own hasNext
 * call, because hasNext takes a message from the broker.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.queue.core.Message;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.apache.commons.lang.Validate;

public class ApolloMessageIterator implements Iterator<Message> {

  private MessageConsumer consumer;
  private javax.jms.Message rawMessage;
  private long timeout;

  private static final String KEY_KEY = "key";

  public ApolloMessageIterator(MessageConsumer consumer, long timeout) {
    Validate.notNull(consumer, "consumer can't be null");
    // Zero is rejected too: the timeout must be positive.
    Validate.isTrue(timeout > 0, "timout can't be less than zero");

    this.consumer = consumer;
    this.timeout = timeout;
  }

  @Override
  public boolean hasNext() {
    try {
      // Each call pulls a new message, so calling hasNext twice in a row discards the first one; a
      // timeout leaves null and ends iteration.
      this.rawMessage = consumer.receive(timeout);
    }
    catch (JMSException e) {
      throw new ApolloQueueException("consumer can't receive message", e);
    }

    // Non-text messages also fail this check and so end iteration.
    return rawMessage instanceof TextMessage;
  }

  private Message toMessage(TextMessage textMessage) {
    try {
      String text = textMessage.getText();

      // The send timestamp, in milliseconds, serves as the message id.
      long id = textMessage.getJMSTimestamp();

      String key = textMessage.getStringProperty(KEY_KEY);

      return new ApolloMessage(id, key, text);
    }
    catch (Exception e) {
      throw new ApolloQueueException("can't read message", e);
    }
  }

  @Override
  public Message next() {
    // Also thrown when next is called before any hasNext, because the stored message is still
    // null.
    if (!(rawMessage instanceof TextMessage)) {
      throw new NoSuchElementException("last message is not instance of TextMessage");
    }

    // assume rawMessage is TextMessage
    TextMessage textMessage = (TextMessage) rawMessage;

    return toMessage(textMessage);
  }

  @Override
  public void remove() {
    throw new ApolloQueueException("remove is not supported");
  }

}
