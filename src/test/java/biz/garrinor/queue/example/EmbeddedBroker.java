package biz.garrinor.queue.example;

import java.net.URI;

import org.apache.activemq.broker.BrokerService;

/**
 * A non-persistent ActiveMQ broker on 127.0.0.1 with one STOMP connector, on a free port.
 */
public class EmbeddedBroker {

  private BrokerService broker;
  private int port;

  public EmbeddedBroker() throws Exception {
    start("stomp://127.0.0.1:0");
    port = new URI(broker.getTransportConnectors().get(0).getPublishableConnectString()).getPort();
  }

  private void start(String connector) throws Exception {
    broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.setBrokerName("embedded");
    broker.addConnector(connector);
    broker.start();
    broker.waitUntilStarted();
  }

  /**
   * The address that the library's "url" property takes.
   */
  public String getUrl() {
    return "tcp://127.0.0.1:" + port;
  }

  /**
   * How many clients are connected now.
   */
  public int getConnectionCount() {
    return broker.getTransportConnectors().get(0).getConnections().size();
  }

  public void stop() throws Exception {
    broker.stop();
    broker.waitUntilStopped();
  }

  /**
   * Stops the broker and starts a new one on the same port, dropping every connection.
   */
  public void restart() throws Exception {
    stop();
    start("stomp://127.0.0.1:" + port);
  }
}
