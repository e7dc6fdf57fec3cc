package biz.garrinor.queue.imp.apollo;

import java.util.Properties;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Builds a blocking GenericObjectPool of producers that share one session manager per properties
 * set.
 */
public final class ApolloMessageProducerPoolFactory extends AbstractApolloMessagePoolFactory {

  @Override
  protected ObjectPool makePool(GenericObjectPoolConfig config, SessionManager sessionManager,
      Properties properties) {
    ApolloPooledMessageProducerFactory poolFactory =
        new ApolloPooledMessageProducerFactory(sessionManager, properties);

    return new GenericObjectPool(poolFactory, config);
  }
}
