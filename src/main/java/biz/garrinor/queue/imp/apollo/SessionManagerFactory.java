/*
 * Builds a SessionManager over a STOMP JMS connection factory aimed at the "url" property; no
 * connection is opened here.
 */
package biz.garrinor.queue.imp.apollo;

import java.util.Properties;

import org.apache.commons.lang.Validate;
import org.fusesource.stomp.jms.StompJmsConnectionFactory;

/**
 * Makes the session manager of the broker at "url", e.g. "tcp://localhost:61613".
 */
class SessionManagerFactory {

  private static final String URL_KEY = "url";

  public SessionManager make(Properties properties) {
    String url = properties.getProperty(URL_KEY);
    // A null or empty url fails here with IllegalArgumentException, before any factory is made.
    Validate.notEmpty(url, "url can't be empty");

    StompJmsConnectionFactory connectionFactory = new StompJmsConnectionFactory();
    connectionFactory.setBrokerURI(url);

    return new SessionManager(connectionFactory);
  }
}
