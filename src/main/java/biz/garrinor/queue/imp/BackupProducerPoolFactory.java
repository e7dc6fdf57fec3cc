/*
 * Builds one message producer per pool slot. It copies the shared properties only when they need
 * per-producer changes. In the copy, the value of the first key ending in "backup.file" gets the
 * producer index appended, so each producer writes its own backup file. When a category is given,
 * the copy also sets it as the queue name under the broker-type prefix. The adjusted properties
 * then go to a lazily created broker access factory, which builds the concrete producer.
 */
package biz.garrinor.queue.imp;

import biz.garrinor.queue.core.MessageProducer;
import biz.garrinor.queue.core.ProducerPoolFactory;

import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class BackupProducerPoolFactory implements ProducerPoolFactory {

  private static final String BACKUPFILE_SUFFIX = "backup.file";

  private static final String QUEUE_KEY = "queuename";
  private static final String BROKERTYPE_KEY = "messagebrokertype";
  private static final String PRODUCER_KEY = "producer";

  private MessageBrokerAccessFactory factory;

  @Override
  public MessageProducer makeProducer(int producerIndex, Properties properties, String category) {
    Properties producerProperties = properties;
    Set keys = producerProperties.keySet();

    String backupFileKey = null;
    // Only the first matching key in the key set's iteration order is adjusted; any other matching
    // keys keep their values.
    for (Object keyObj : keys) {
      if (keyObj != null && ((String) keyObj).endsWith(BACKUPFILE_SUFFIX)) {
        backupFileKey = (String) keyObj;
        break;
      }
    }

    if (StringUtils.isNotEmpty(backupFileKey) || StringUtils.isNotEmpty(category)) {
      // The clone keeps the caller's properties unchanged for the other slots; e.g.
      // "x.backup.file=/tmp/q" becomes "/tmp/q-2" for index 2, but only in the copy.
      Properties propertiesClone = (Properties) producerProperties.clone();

      if (StringUtils.isNotEmpty(backupFileKey)) {
        String backupFile = producerProperties.getProperty(backupFileKey);
        backupFile += "-" + producerIndex;

        propertiesClone.setProperty(backupFileKey, backupFile);
      }

      if (StringUtils.isNotEmpty(category)) {
        String queueType = propertiesClone.getProperty(BROKERTYPE_KEY);
        Validate.notEmpty(queueType, "Queue type can't be empty");

        // With broker type "apollobroker" and category "orders", this sets
        // "apollobroker.producer.queuename=orders".
        propertiesClone.setProperty(queueType + "." + PRODUCER_KEY + "." + QUEUE_KEY, category);
      }

      producerProperties = propertiesClone;
    }

    MessageBrokerAccessFactory accessFactory = getFactory();
    return accessFactory.makeProducer(producerProperties);
  }

  private synchronized void loadFactory() {
    if (factory == null) {
      factory = new MessageBrokerAccessFactory();
    }
  }

  private MessageBrokerAccessFactory getFactory() {
    if (factory == null) {
      loadFactory();
    }

    return factory;
  }
}
