/*
 * Checks that BackupProducerPoolFactory gives each slot a backup file of its own, written even
 * when the send fails. It also checks that an unknown broker type is refused with a
 * CoreQueueException.
 */
package biz.garrinor.queue.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import biz.garrinor.queue.core.CoreQueueException;
import biz.garrinor.queue.core.Message;
import biz.garrinor.queue.core.ProduceOneTransaction;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupProducerPoolFactoryTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void eachSlotSavesToItsOwnBackupFileEvenWhenTheSendFails() throws Exception {
    // The port of a socket that is opened and closed again, so no broker listens there and the
    // send must fail.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String backup = new File(folder.getRoot(), "queue.bak").getPath();
    Properties properties = new Properties();
    properties.setProperty("messagebrokertype", "apollobroker");
    properties.setProperty("apollobroker.producer.url", "tcp://127.0.0.1:" + closedPort);
    properties.setProperty("apollobroker.producer.queuename", "orders");
    properties.setProperty("apollobroker.producer.poolsize", "1");
    properties.setProperty("apollobroker.producer.backup.file", backup);

    try {
      // Slot 1 with an empty category; the transaction must throw CoreQueueException.
      new BackupProducerPoolFactory().makeProducer(1, properties, "")
          .executeTransaction(new ProduceOneTransaction(new Message("k1", "text")));
      fail("sent with no broker");
    } catch (CoreQueueException e) {
      // no broker at that address
    }

    // The slot index is appended to the configured name, so "queue.bak" becomes "queue.bak-1".
    // That file holds the key line, then the text line, saved even though the send failed.
    assertEquals(List.of("k1", "text"), Files.readAllLines(new File(backup + "-1").toPath()));
    assertFalse(new File(backup).exists());
    // The caller's properties still hold the name without the suffix.
    assertEquals(backup, properties.getProperty("apollobroker.producer.backup.file"));
  }

  @Test
  public void anUnsupportedBrokerTypeIsRefused() {
    Properties properties = new Properties();
    properties.setProperty("messagebrokertype", "kafka");
    try {
      new BackupProducerPoolFactory().makeProducer(0, properties, "orders");
      fail("kafka accepted");
    } catch (CoreQueueException e) {
      // Refused as soon as the producer is made, with this exact message.
      assertEquals("messagebrokertype property is not supported", e.getMessage());
    }
  }
}
