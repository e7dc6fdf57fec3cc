/*
 * Checks the consumer side against the embedded broker. Messages come oldest first with their key,
 * text and id, and an empty queue yields null after the receive timeout. A rollback leaves
 * messages on the queue, and a lost connection is replaced. An exhausted pool gives null after its
 * timeout, and closing the contexts closes every connection.
 */
package biz.garrinor.queue.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.garrinor.integration.core.Context;
import biz.garrinor.queue.core.ConsumeOneTransaction;
import biz.garrinor.queue.core.ConsumerTransaction;
import biz.garrinor.queue.core.Message;
import biz.garrinor.queue.core.MessageConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ConsumingTest extends BrokerFixture {

  private static MessageConsumer consumer(Properties properties) {
    return new MessageBrokerAccessFactory().makeConsumer(properties);
  }

  private static Message consumeOne(MessageConsumer consumer) {
    return (Message) consumer.executeTransaction(new ConsumeOneTransaction());
  }

  @Test
  public void consumeOneTransactionTakesTheOldestMessage() {
    Properties properties = properties("one");
    send(properties, "k1", "first");
    send(properties, "k2", "second");
    MessageConsumer consumer = consumer(properties);

    Message message = consumeOne(consumer);
    // Received messages are ApolloMessage instances with a positive id.
    assertEquals("ApolloMessage", message.getClass().getSimpleName());
    assertEquals("k1", message.getKey());
    assertEquals("first", message.getText());
    assertTrue(message.getId() > 0);
    assertEquals("k2", consumeOne(consumer).getKey());

    // With the queue empty, the consume waits out receiveTimeout, 300 ms in the fixture, and then
    // gives null.
    long start = System.currentTimeMillis();
    assertNull(consumeOne(consumer));
    assertTrue(System.currentTimeMillis() - start >= 300);
  }

  /** Reads two messages, then commits or rolls back; returns their keys. */
  private static ConsumerTransaction readTwo(boolean commit) {
    return session -> {
      List<String> keys = new ArrayList<String>();
      Iterator<Message> messages = session.receive();
      // Stops at two keys, or sooner when the iterator reports no more.
      while (keys.size() < 2 && messages.hasNext()) {
        keys.add(messages.next().getKey());
      }
      if (commit) {
        session.commit();
      } else {
        session.rollback();
      }
      return keys;
    };
  }

  @Test
  public void aRolledBackTransactionLeavesItsMessagesOnTheQueue() {
    Properties properties = properties("own");
    send(properties, "k1", "first");
    send(properties, "k2", "second");
    MessageConsumer consumer = consumer(properties);

    // The rolled-back read returns k1 and k2, and since the rollback put them back, the committing
    // read gets the same two; after the commit the queue is empty.
    assertEquals(List.of("k1", "k2"), consumer.executeTransaction(readTwo(false)));
    assertEquals(List.of("k1", "k2"), consumer.executeTransaction(readTwo(true)));
    assertNull(consumeOne(consumer));
  }

  @Test
  public void aLostConnectionIsOpenedAgain() throws Exception {
    Properties properties = properties("lost-consumer");
    MessageConsumer consumer = consumer(properties);
    assertNull(consumeOne(consumer));

    broker.restart();
    // The first consume after the restart still gives null rather than failing. The next one
    // receives the message sent after it, so the consumer reached the new broker.
    assertNull(consumeOne(consumer));
    send(properties, "k1", "after");

    assertEquals("after", consumeOne(consumer).getText());
  }

  @Test
  public void anExhaustedPoolGivesNullAfterPoolTimeout() {
    Properties properties = properties("exhausted");
    // One pooled consumer, and a borrow waits at most 200 ms for it.
    properties.setProperty("apollobroker.consumer.poolsize", "1");
    properties.setProperty("apollobroker.consumer.poolTimeout", "200");
    MessageConsumer consumer = consumer(properties);

    long start = System.currentTimeMillis();
    // The inner transaction asks the same pool while the outer one holds its only consumer, so the
    // inner borrow times out and gives null after at least 200 ms.
    Object inner = consumer.executeTransaction(session -> consumeOne(consumer));

    assertNull(inner);
    assertTrue(System.currentTimeMillis() - start >= 200);
  }

  @Test
  public void closingTheContextClosesThePools() throws Exception {
    Properties properties = properties("closing");
    send(properties, "k1", "before");
    assertEquals("before", consumeOne(consumer(properties)).getText());
    assertTrue(broker.getConnectionCount() > 0);

    Context.closeContexts();
    // Polls up to 50 times, 100 ms apart, for the broker to see every connection closed, so the
    // wait is about 5 seconds at most.
    for (int i = 0; i < 50 && broker.getConnectionCount() > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(0, broker.getConnectionCount());

    // Sending and consuming still work after the close, so closed pools are built again on the
    // next use.
    send(properties, "k2", "after");
    assertEquals("after", consumeOne(consumer(properties)).getText());
  }
}
