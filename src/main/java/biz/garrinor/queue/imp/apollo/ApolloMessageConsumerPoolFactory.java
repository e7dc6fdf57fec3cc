/*
 * Supplies the consumer flavor of the cached pool factory. Each new pool is a GenericObjectPool
 * whose objects come from a pooled-consumer factory bound to the given session manager and
 * properties, with size and wait limits from the base class config.
 */
package biz.garrinor.queue.imp.apollo;

import java.util.Properties;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public final class ApolloMessageConsumerPoolFactory extends AbstractApolloMessagePoolFactory {

  @Override
  protected ObjectPool makePool(GenericObjectPoolConfig config, SessionManager sessionManager,
      Properties properties) {
    ApolloPooledMessageConsumerFactory poolFactory =
        new ApolloPooledMessageConsumerFactory(sessionManager, properties);

    return new GenericObjectPool(poolFactory, config);
  }
}
