/*
 * Runs the library end to end. It starts an embedded broker and sends each command-line JSON text,
 * keyed "key-" plus its index, through a ProducersPool. Then it shuts the pool down and consumes
 * one message per transaction until none comes within the receive timeout. Finally it closes the
 * contexts and the broker.
 */
package biz.garrinor.queue.example;

import biz.garrinor.integration.core.Context;
import biz.garrinor.queue.core.ConsumeOneTransaction;
import biz.garrinor.queue.core.CoreQueueException;
import biz.garrinor.queue.core.JsonMessageCreator;
import biz.garrinor.queue.core.Message;
import biz.garrinor.queue.core.MessageConsumer;
import biz.garrinor.queue.imp.MessageBrokerAccessFactory;
import biz.garrinor.queue.imp.ProducersPool;

import java.util.Properties;

/**
 * Sends the JSON texts of the command line through a ProducersPool to a queue of an embedded
 * broker, then reads the queue back one message at a time.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    EmbeddedBroker broker = new EmbeddedBroker();

    Properties properties = new Properties();
    properties.setProperty("messagebrokertype", "apollobroker");
    properties.setProperty("poolsize", "2");
    properties.setProperty("executorsize", "4");
    // Each side has its own settings under "apollobroker.producer." and "apollobroker.consumer.",
    // the prefix being the type named by "messagebrokertype".
    properties.setProperty("apollobroker.producer.url", broker.getUrl());
    properties.setProperty("apollobroker.producer.queuename", "example");
    properties.setProperty("apollobroker.producer.poolsize", "2");
    properties.setProperty("apollobroker.consumer.url", broker.getUrl());
    properties.setProperty("apollobroker.consumer.queuename", "example");
    properties.setProperty("apollobroker.consumer.poolsize", "1");
    properties.setProperty("apollobroker.consumer.receiveTimeout", "1000");

    ProducersPool pool = new ProducersPool(properties);
    for (int i = 0; i < args.length; i++) {
      JsonMessageCreator creator = new JsonMessageCreator(args[i], "key-" + i);
      try {
        creator.asMap();
        pool.send(creator);
      }
      catch (CoreQueueException e) {
        // A failing argument is reported with its cause, and the loop goes on with the next one.
        System.out.println("key-" + i + " not sent: " + e.getMessage() + ": " + e.getCause());
      }
    }
    pool.shutDown();

    MessageConsumer consumer = new MessageBrokerAccessFactory().makeConsumer(properties);
    Message message;
    // ConsumeOneTransaction gives null when no message arrives within receiveTimeout, and that
    // ends the loop.
    while ((message = (Message) consumer.executeTransaction(new ConsumeOneTransaction())) != null) {
      System.out.println(message.getKey() + " " + message.getId() + " " + message.getText());
    }

    // Closes the pools the library opened before the broker goes away.
    Context.closeContexts();
    broker.stop();
  }
}
