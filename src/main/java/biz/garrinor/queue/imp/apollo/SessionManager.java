package biz.garrinor.queue.imp.apollo;

import java.util.concurrent.CompletableFuture;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.lang.Validate;

/**
 * Opens started connections to one broker, and transacted sessions on them.
 */
class SessionManager {

  private ConnectionFactory connectionFactory;

  public SessionManager(ConnectionFactory connectionFactory) {
    Validate.notNull(connectionFactory, "connection factory can't be null");

    this.connectionFactory = connectionFactory;
  }

  public Connection createConnection() {
    try {
      Connection connection = connectionFactory.createConnection();
      // A lost connection is closed, away from the client's own thread, so that its sessions
      // then fail with javax.jms.IllegalStateException, which callers take for a disconnection.
      connection.setExceptionListener(e -> CompletableFuture.runAsync(() -> close(connection)));
      connection.start();

      return connection;
    }
    catch (JMSException e) {
      throw new ApolloQueueException("can't create connection", e);
    }
  }

  public Session createSession(Connection connection) {
    try {
      return connection.createSession(true, Session.SESSION_TRANSACTED);
    }
    catch (JMSException e) {
      throw new ApolloQueueException("can't create session", e);
    }
  }

  public void close(Session session) {
    try {
      session.close();
    }
    catch (JMSException e) {
      throw new ApolloQueueException("can't close session", e);
    }
  }

  public void close(Connection connection) {
    try {
      connection.close();
    }
    catch (JMSException e) {
      throw new ApolloQueueException("can't close connection", e);
    }
  }
}
