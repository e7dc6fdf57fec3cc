package biz.garrinor.queue.imp.apollo;

import biz.garrinor.queue.core.Message;
import biz.garrinor.queue.imp.utils.BackupMessages;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Sends to the queue named by "queuename". With a backup, each message is saved there first, so a
 * send that fails or is interrupted leaves it in the backup file.
 */
class ApolloPooledMessageProducer extends AbstractApolloPooledBroker {

  private static final String QUEUE_KEY = "queuename";
  private static final String KEY_KEY = "key";

  private BackupMessages backupMessages;
  private MessageProducer producer;

  /**
   * backupMessages may be null: then nothing is saved.
   */
  public ApolloPooledMessageProducer(SessionManager sessionManager, Properties properties,
      BackupMessages backupMessages) {
    super(sessionManager, properties);

    this.backupMessages = backupMessages;
  }

  private synchronized void loadProducer() {
    if (producer == null) {
      Session session = getSession();
      try {
        String queueName = getProperties().getProperty(QUEUE_KEY);
        producer = session.createProducer(session.createQueue(queueName));
      }
      catch (JMSException e) {
        throw new ApolloQueueException("can't create producer", e);
      }
    }
  }

  private MessageProducer getProducer() {
    if (producer == null) {
      loadProducer();
    }

    return producer;
  }

  public void send(Message message) {
    if (backupMessages != null) {
      backupMessages.save(message);
    }

    try {
      TextMessage textMessage = getSession().createTextMessage(message.getText());
      if (message.getKey() != null) {
        textMessage.setStringProperty(KEY_KEY, message.getKey());
      }

      getProducer().send(textMessage);
    }
    catch (JMSException e) {
      throw new ApolloQueueException("can't send message", e);
    }
  }

  /**
   * Closes the session and the connection; the next use opens new ones.
   */
  public synchronized void close() {
    producer = null;
    closeSession();
  }
}
