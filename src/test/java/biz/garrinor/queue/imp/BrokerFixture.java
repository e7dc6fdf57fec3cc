/*
 * The shared base of the broker tests: one embedded broker per test class, and a builder of
 * producer and consumer properties for one queue and broker type. It also has helpers that send
 * one message through a new producer and drain a queue through a new consumer.
 */
package biz.garrinor.queue.imp;

import biz.garrinor.queue.core.ConsumeOneTransaction;
import biz.garrinor.queue.core.Message;
import biz.garrinor.queue.core.MessageConsumer;
import biz.garrinor.queue.core.ProduceOneTransaction;
import biz.garrinor.queue.example.EmbeddedBroker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts one embedded broker for the tests of a class; each test uses queues of its own.
 */
public abstract class BrokerFixture {

  /**
   * Static because JUnit's class-level hooks start and stop it once for all tests of the class.
   */
  protected static EmbeddedBroker broker;

  @BeforeClass
  public static void startBroker() throws Exception {
    broker = new EmbeddedBroker();
  }

  @AfterClass
  public static void stopBroker() throws Exception {
    broker.stop();
  }

  /**
   * Producer and consumer properties of one queue, as a user writes them.
   */
  protected static Properties properties(String brokerType, String queue) {
    Properties properties = new Properties();
    properties.setProperty("messagebrokertype", brokerType);
    properties.setProperty("poolsize", "2");
    properties.setProperty("executorsize", "4");
    // Both sides get the same url, queue and pool size of 2, so drain reads what send wrote.
    for (String side : new String[] {".producer.", ".consumer."}) {
      properties.setProperty(brokerType + side + "url", broker.getUrl());
      properties.setProperty(brokerType + side + "queuename", queue);
      properties.setProperty(brokerType + side + "poolsize", "2");
    }
    // Keeps an empty-queue receive short: a consume gives null after at least 300 ms.
    properties.setProperty(brokerType + ".consumer.receiveTimeout", "300");
    return properties;
  }

  protected static Properties properties(String queue) {
    return properties("apollobroker", queue);
  }

  protected static void send(Properties properties, String key, String text) {
    new MessageBrokerAccessFactory().makeProducer(properties)
        .executeTransaction(new ProduceOneTransaction(new Message(key, text)));
  }

  /**
   * Takes every message off the queue, as key and text in the order received.
   */
  protected static Map<String, String> drain(Properties properties) {
    MessageConsumer consumer = new MessageBrokerAccessFactory().makeConsumer(properties);
    Map<String, String> messages = new LinkedHashMap<String, String>();
    Message message;
    while ((message = (Message) consumer.executeTransaction(new ConsumeOneTransaction())) != null) {
      // Keyed by message key, so a repeated key keeps its first position but holds the latest
      // text.
      messages.put(message.getKey(), message.getText());
    }
    return messages;
  }
}
