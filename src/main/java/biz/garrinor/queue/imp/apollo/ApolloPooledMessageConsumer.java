/*
 * Holds one lazily made JMS consumer for the queue named in the properties, built on the session
 * from its base class. receive wraps that consumer in an iterator, with the timeout read on each
 * call. rollback undoes the session's receipts. close drops the consumer and the session, so the
 * next call builds both again.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.configuration.utils.PropertyUtils;
import biz.garrinor.queue.core.Message;

import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Receives from the queue named by "queuename", waiting "receiveTimeout" ms (default 1000) for
 * each message.
 */
class ApolloPooledMessageConsumer extends AbstractApolloPooledBroker {

  private static final String QUEUE_KEY = "queuename";
  private static final String TIMEOUT_KEY = "receiveTimeout";
  private static final String DEFAULT_TIMEOUT = "1000";

  private MessageConsumer consumer;

  public ApolloPooledMessageConsumer(SessionManager sessionManager, Properties properties) {
    super(sessionManager, properties);
  }

  private synchronized void loadConsumer() {
    // Checked again under the lock, so two threads that both saw null make only one consumer.
    if (consumer == null) {
      Session session = getSession();
      try {
        String queueName = getProperties().getProperty(QUEUE_KEY);
        consumer = session.createConsumer(session.createQueue(queueName));
      }
      catch (JMSException e) {
        throw new ApolloQueueException("can't create consumer", e);
      }
    }
  }

  private MessageConsumer getConsumer() {
    if (consumer == null) {
      loadConsumer();
    }

    return consumer;
  }

  public Iterator<Message> receive() {
    // With no "receiveTimeout" property the wait is 1000 ms.
    long timeout = PropertyUtils.toLong(getProperties().getProperty(TIMEOUT_KEY, DEFAULT_TIMEOUT));

    return new ApolloMessageIterator(getConsumer(), timeout);
  }

  public void rollback() {
    try {
      getSession().rollback();
    }
    catch (JMSException e) {
      throw new ApolloQueueException("can't rollback session", e);
    }
  }

  /**
   * Closes the session and the connection; the next use opens new ones.
   */
  public synchronized void close() {
    // Cleared before the session closes, so the next getConsumer builds a consumer on the new
    // session even if closing fails.
    consumer = null;
    closeSession();
  }
}
