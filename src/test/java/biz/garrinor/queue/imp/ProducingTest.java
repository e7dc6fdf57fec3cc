/*
 * Checks the producer side against the embedded broker. ProducersPool delivers every message on
 * both broker types and logs each one. A failed send is logged with the message as CSV while the
 * pool goes on. Backups go to one file per slot, a custom selector routes categories to queues of
 * their name, and a producer with a lost connection is replaced. MessageProducerRunnable's log
 * records are caught by a handler attached for each test.
 */
package biz.garrinor.queue.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.garrinor.queue.core.JsonMessageCreator;
import biz.garrinor.queue.core.MapMessageCreator;
import biz.garrinor.queue.core.MessageProducerRunnable;
import biz.garrinor.queue.core.ProducerSelectorImp;
import biz.garrinor.queue.imp.apollo.ApolloQueueException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProducingTest extends BrokerFixture {

  private static final Logger RUNNABLE_LOG =
      Logger.getLogger(MessageProducerRunnable.class.getName());

  /**
   * Synchronized because records can be published from the pool's threads while the test reads
   * them.
   */
  private final List<LogRecord> logged = Collections.synchronizedList(new ArrayList<LogRecord>());

  private final Handler handler = new Handler() {
    public void publish(LogRecord record) {
      logged.add(record);
    }

    public void flush() {
    }

    public void close() {
    }
  };

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void listen() {
    RUNNABLE_LOG.addHandler(handler);
  }

  @After
  public void stopListening() {
    // Removed after each test, so no handler collects records of a later test.
    RUNNABLE_LOG.removeHandler(handler);
  }

  private static MapMessageCreator creator(String field, String value, String key) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put(field, value);
    return new MapMessageCreator(map, key);
  }

  private List<String> logged(Level level) {
    List<String> messages = new ArrayList<String>();
    // Loops over a copy from toArray, which the synchronized list makes under its lock, so records
    // added meanwhile cannot disturb the loop.
    for (LogRecord record : logged.toArray(new LogRecord[0])) {
      if (record.getLevel() == level) {
        messages.add(record.getMessage());
      }
    }
    return messages;
  }

  @Test
  public void producersPoolSendsEveryMessageToTheQueue() {
    for (String brokerType : new String[] {"apollobroker", "activemqbroker"}) {
      Properties properties = properties(brokerType, "async-" + brokerType);
      ProducersPool pool = new ProducersPool(properties);
      pool.send(creator("n", "1", "m1"));
      pool.send(new JsonMessageCreator("{\"n\":2}", "j2"));
      pool.shutDown();

      Map<String, String> expected = new HashMap<String, String>();
      // Map values become JSON strings, and the JSON number 2 is also turned into "2".
      expected.put("m1", "{\"n\":\"1\"}");
      expected.put("j2", "{\"n\":\"2\"}");
      assertEquals(expected, drain(properties));
    }
    List<String> received = logged(Level.INFO);
    // Two INFO records per broker type, each "RECEIVED", fourteen digits, a comma and 1 or 2.
    assertEquals(4, received.size());
    for (String line : received) {
      assertTrue(line, line.matches("RECEIVED\\d{14},[12]"));
    }
  }

  @Test
  public void aFailedSendIsLoggedAndThePoolGoesOn() throws Exception {
    Properties properties = properties("nobroker");
    // The port of a socket already closed, so no broker answers and every send fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      properties.setProperty("apollobroker.producer.url", "tcp://127.0.0.1:" + socket.getLocalPort());
    }
    ProducersPool pool = new ProducersPool(properties);
    pool.send(creator("n", "a,b", "k1"));
    pool.send(creator("n", "2", "k2"));
    pool.shutDown();

    List<String> errors = logged(Level.SEVERE);
    // Four SEVERE records, each one either starting with "SENDING" or naming the failed producer
    // transaction.
    assertEquals(4, errors.size());
    // The value a,b holds a comma, so Utilities.toCsv quotes it.
    assertTrue(errors.contains("SENDING [[CSV[[\"a,b\"]]CSV]]"));
    assertTrue(errors.contains("SENDING [[CSV[[2]]CSV]]"));
    for (String error : errors) {
      assertTrue(error, error.startsWith("SENDING")
          || error.contains("can't execute transaction in producer"));
    }
  }

  @Test
  public void produceOneTransactionCommitsItsMessage() {
    Properties properties = properties("one");
    send(properties, "k1", "{\"a\":\"1\"}");

    assertEquals(Collections.singletonMap("k1", "{\"a\":\"1\"}"), drain(properties));
  }

  @Test
  public void eachSlotBacksUpWhatItSendsInItsOwnFile() throws Exception {
    Properties properties = properties("backup");
    String backup = new File(folder.getRoot(), "queue.bak").getPath();
    properties.setProperty("apollobroker.producer.backup.file", backup);
    ProducersPool pool = new ProducersPool(properties);
    for (int i = 0; i < 4; i++) {
      pool.send(creator("n", "" + i, "k" + i));
    }
    pool.shutDown();

    // message i goes to slot i % 2; the file of a slot holds its messages, key line and text line
    assertEquals(Set.of("k0", "{\"n\":\"0\"}", "k2", "{\"n\":\"2\"}"), lines(backup + "-0"));
    assertEquals(Set.of("k1", "{\"n\":\"1\"}", "k3", "{\"n\":\"3\"}"), lines(backup + "-1"));
    // Backing up does not stop delivery: all four messages reach the queue.
    assertEquals(4, drain(properties).size());
  }

  private static Set<String> lines(String file) throws Exception {
    return new HashSet<String>(Files.readAllLines(new File(file).toPath()));
  }

  @Test
  public void eachCategoryGoesToTheQueueOfItsName() {
    Properties properties = properties("unused");
    // Category "orders" gets a pool of 3 producers, while "bills" falls back to "poolsize", which
    // is 2.
    properties.setProperty("poolsize.orders", "3");
    ProducersPool pool = new ProducersPool(properties);
    // Routes by the message's "type" value, making each category's producers through
    // BackupProducerPoolFactory.
    pool.setProducerSelector(new ProducerSelectorImp(properties, new BackupProducerPoolFactory(),
        message -> (String) message.get("type")));
    pool.send(creator("type", "orders", "o1"));
    pool.send(creator("type", "bills", "b1"));
    pool.send(creator("type", "orders", "o2"));
    pool.shutDown();

    // Each category's messages land on the queue named after it, and the configured queue "unused"
    // stays empty.
    assertEquals(Set.of("o1", "o2"), drain(properties("orders")).keySet());
    assertEquals(Set.of("b1"), drain(properties("bills")).keySet());
    assertEquals(0, drain(properties).size());
  }

  @Test
  public void aProducerWhoseConnectionWasLostIsNotKept() throws Exception {
    Properties properties = properties("lost-producer");
    send(properties, "k1", "before");
    broker.restart();
    // The first send after the restart may fail, and that failure is tolerated;
    // ApolloMessageProducer then invalidates the producer.
    try {
      send(properties, "k2", "first after");
    } catch (ApolloQueueException e) {
      // the pooled producer found its connection lost
    }
    // This send must succeed either way, so the pool does not keep a producer tied to the lost
    // connection.
    send(properties, "k3", "second after");

    assertEquals("second after", drain(properties).get("k3"));
  }
}
