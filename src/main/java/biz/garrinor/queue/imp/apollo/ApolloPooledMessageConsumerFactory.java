/*
 * A pool factory for consumers. Each create builds a new consumer over the shared session manager
 * and properties, and wrap gives the pool its bookkeeping wrapper. destroyObject closes the
 * consumer's session and connection, so a consumer that the pool drops leaves no connection open.
 */
package biz.garrinor.queue.imp.apollo;

import java.util.Properties;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes the pooled consumers of one queue, and closes those that the pool destroys.
 */
class ApolloPooledMessageConsumerFactory
    extends BasePooledObjectFactory<ApolloPooledMessageConsumer> {

  /**
   * Shared by every consumer this factory makes.
   */
  private SessionManager sessionManager;
  private Properties properties;

  public ApolloPooledMessageConsumerFactory(SessionManager sessionManager, Properties properties) {
    this.sessionManager = sessionManager;
    this.properties = properties;
  }

  @Override
  public ApolloPooledMessageConsumer create() {
    return new ApolloPooledMessageConsumer(sessionManager, properties);
  }

  @Override
  public PooledObject<ApolloPooledMessageConsumer> wrap(ApolloPooledMessageConsumer consumer) {
    return new DefaultPooledObject<ApolloPooledMessageConsumer>(consumer);
  }

  @Override
  public void destroyObject(PooledObject<ApolloPooledMessageConsumer> pooledObject) {
    pooledObject.getObject().close();
  }
}
