/*
 * Base for pooled broker objects that each own one JMS connection and one session. Both are opened
 * lazily through the session manager, and asking for the session opens the connection first if
 * needed. closeSession closes the session, then the connection, and clears each field so the next
 * getSession reconnects. commit commits the current session.
 */
package biz.garrinor.queue.imp.apollo;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.lang.Validate;

abstract class AbstractApolloPooledBroker {

  private SessionManager sessionManager;

  private Connection connection;
  private Session session;

  private Properties properties;

  public AbstractApolloPooledBroker(SessionManager sessionManager, Properties properties) {
    Validate.notNull(sessionManager, "session manager can't be null");
    Validate.notNull(properties, "properties can't be null");

    this.sessionManager = sessionManager;
    this.properties = properties;
  }

  protected Properties getProperties() {
    return properties;
  }

  private synchronized void loadSession() {
    if (session == null) {
      Connection connection = getConnection();

      session = sessionManager.createSession(connection);
    }
  }

  /**
   * Both closes are attempted even if the first fails, and a field is cleared only when its close
   * succeeds. If both fail, the thrown "can't close connection" error wraps the session failure,
   * not the connection error.
   */
  protected void closeSession() {
    ApolloQueueException failure = null;

    try {
      if (session != null) {
        sessionManager.close(session);
      }
      session = null;
    }
    catch (Exception e) {
      failure = new ApolloQueueException("can't close session", e);
    }

    try {
      if (connection != null) {
        sessionManager.close(connection);
      }

      connection = null;
    }
    catch (Exception e) {
      Exception ex = e;
      if (failure != null) {
        ex = failure;
      }

      failure = new ApolloQueueException("can't close connection", ex);
    }

    if (failure != null) {
      throw failure;
    }
  }

  protected Session getSession() {
    if (session == null) {
      loadSession();
    }

    return session;
  }

  /**
   * A JMSException becomes the unchecked ApolloQueueException; calling commit without a session
   * opens one first.
   */
  public void commit() {
    try {
      getSession().commit();
    }
    catch (JMSException e) {
      throw new ApolloQueueException("can't commit session", e);
    }
  }

  private synchronized void loadConnection() {
    if (connection == null) {
      connection = sessionManager.createConnection();
    }
  }

  private Connection getConnection() {
    if (connection == null) {
      loadConnection();
    }

    return connection;
  }
}
