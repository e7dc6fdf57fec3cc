/*
 * Turns flat configuration into broker clients. It reads "messagebrokertype" and accepts only
 * "apollobroker" or "activemqbroker", ignoring case. It then selects the "<broker>.producer" or
 * "<broker>.consumer" entries and wraps them in an Apollo producer or consumer. Both pool
 * factories are static, so all instances share the same pools. The static block creates them once
 * per class load and registers a context listener that closes them when the integration context
 * closes.
 */
package biz.garrinor.queue.imp;

import biz.garrinor.configuration.utils.ConfigurationUtils;
import biz.garrinor.integration.core.Context;
import biz.garrinor.logging.core.LogLevel;
import biz.garrinor.logging.core.LogWriter;
import biz.garrinor.logging.imp.LogWriterFactory;
import biz.garrinor.queue.core.CoreQueueException;
import biz.garrinor.queue.core.MessageConsumer;
import biz.garrinor.queue.core.MessageProducer;
import biz.garrinor.queue.imp.apollo.ApolloContextListener;
import biz.garrinor.queue.imp.apollo.ApolloMessageConsumer;
import biz.garrinor.queue.imp.apollo.ApolloMessageConsumerPoolFactory;
import biz.garrinor.queue.imp.apollo.ApolloMessageProducer;
import biz.garrinor.queue.imp.apollo.ApolloMessageProducerPoolFactory;

import java.util.Properties;

import org.apache.commons.lang.Validate;

public final class MessageBrokerAccessFactory {

  private static final String APOLLO_KEY = "apollobroker";
  private static final String ACTIVEMQ_KEY = "activemqbroker";

  private static final String BROKERTYPE_KEY = "messagebrokertype";

  private static final String PRODUCER_KEY = "producer";
  private static final String CONSUMER_KEY = "consumer";

  /**
   * Shared by every instance and thread; each factory caches its pools by property set.
   */
  private static ApolloMessageConsumerPoolFactory apolloConsumerPoolFactory;
  private static ApolloMessageProducerPoolFactory apolloProducerPoolFactory;

  private static final LogWriter LOG = LogWriterFactory.makeLogWriter();

  static {
    apolloConsumerPoolFactory = new ApolloMessageConsumerPoolFactory();
    apolloProducerPoolFactory = new ApolloMessageProducerPoolFactory();

    ApolloContextListener listener =
        new ApolloContextListener(apolloConsumerPoolFactory, apolloProducerPoolFactory);
    Context.addListener(listener);

    // Logged three times at WARN on class load as a reminder that the pools above are closed
    // through the context listener.
    String message =
        "WARNING: DON'T FORGET THE CLOSING OF 'biz.garrinor.integration.core.Context' CLASS";
    for (int i = 0; i < 3; i++) {
      LOG.writeLog(LogLevel.WARN, MessageBrokerAccessFactory.class, message);
    }
  }

  public MessageProducer makeProducer(Properties properties) {
    Validate.notNull(properties, "properties can't be null");

    String broker = properties.getProperty(BROKERTYPE_KEY);

    // A missing broker type reads as null, fails both checks and raises CoreQueueException.
    if (!APOLLO_KEY.equalsIgnoreCase(broker) && !ACTIVEMQ_KEY.equalsIgnoreCase(broker)) {
      throw new CoreQueueException(BROKERTYPE_KEY + " property is not supported");
    }

    // The prefix is built from the broker value exactly as configured, so its case must match the
    // keys, e.g. "apollobroker.producer"; either accepted type yields an Apollo producer.
    Properties brokerProperties =
        ConfigurationUtils.discoverAndRemovePrefix(properties, broker + "." + PRODUCER_KEY);
    return new ApolloMessageProducer(brokerProperties, apolloProducerPoolFactory);
  }

  public MessageConsumer makeConsumer(Properties properties) {
    Validate.notNull(properties, "properties can't be null");

    String broker = properties.getProperty(BROKERTYPE_KEY);

    if (!APOLLO_KEY.equalsIgnoreCase(broker) && !ACTIVEMQ_KEY.equalsIgnoreCase(broker)) {
      throw new CoreQueueException(BROKERTYPE_KEY + " property is not supported");
    }

    // Same selection as makeProducer, but with the consumer prefix and the shared consumer pool
    // factory.
    Properties brokerProperties =
        ConfigurationUtils.discoverAndRemovePrefix(properties, broker + "." + CONSUMER_KEY);
    return new ApolloMessageConsumer(brokerProperties, apolloConsumerPoolFactory);
  }
}
