/*
 * Ties the shared Apollo pool factories to the integration context. Loading a context does
 * nothing. Closing contexts finishes the consumer factory and then the producer factory, closing
 * their cached pools, and logs that they were closed.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.integration.core.ContextListener;
import biz.garrinor.logging.core.LogLevel;
import biz.garrinor.logging.core.LogWriter;
import biz.garrinor.logging.imp.LogWriterFactory;

import org.apache.commons.lang.Validate;

public class ApolloContextListener implements ContextListener {

  private ApolloMessageConsumerPoolFactory consumerPoolFactory;
  private ApolloMessageProducerPoolFactory producerPoolFactory;

  private static final LogWriter LOG = LogWriterFactory.makeLogWriter();

  public ApolloContextListener(ApolloMessageConsumerPoolFactory consumerPoolFactory,
      ApolloMessageProducerPoolFactory producerPoolFactory) {
    Validate.notNull(consumerPoolFactory, "consumer pool factory can't be null");
    Validate.notNull(producerPoolFactory, "producer pool factory can't be null");

    this.consumerPoolFactory = consumerPoolFactory;
    this.producerPoolFactory = producerPoolFactory;
  }

  @Override
  public void onLoadContext(Object context) {
    // do nothing
  }

  @Override
  public void onCloseContexts() {
    // If the consumer factory's finish throws, the producer factory is not finished and nothing is
    // logged.
    consumerPoolFactory.finish();
    producerPoolFactory.finish();

    LOG.writeLog(LogLevel.INFO, ApolloContextListener.class, "Pool factories were closed");
  }

}
