/*
 * A pool factory for producers. It builds each producer over one session manager and one
 * properties set. When "backup.file" is set, it also hands each producer one BackupMessages
 * instance, made in the constructor. destroyObject closes a producer's session and connection when
 * the pool drops it.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.queue.imp.utils.BackupMessages;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes the pooled producers of one queue, sharing the backup file named by "backup.file" if it is
 * set, and closes those that the pool destroys.
 */
class ApolloPooledMessageProducerFactory
    extends BasePooledObjectFactory<ApolloPooledMessageProducer> {

  private static final String BACKUPFILE_KEY = "backup.file";

  private SessionManager sessionManager;
  private Properties properties;
  /**
   * Null unless "backup.file" is set and non-empty; a single instance is shared by every producer
   * this factory creates.
   */
  private BackupMessages backupMessages;

  public ApolloPooledMessageProducerFactory(SessionManager sessionManager, Properties properties) {
    this.sessionManager = sessionManager;
    this.properties = properties;

    String backupFile = properties.getProperty(BACKUPFILE_KEY);
    if (StringUtils.isNotEmpty(backupFile)) {
      backupMessages = new BackupMessages(backupFile);
    }
  }

  @Override
  public ApolloPooledMessageProducer create() {
    return new ApolloPooledMessageProducer(sessionManager, properties, backupMessages);
  }

  @Override
  public PooledObject<ApolloPooledMessageProducer> wrap(ApolloPooledMessageProducer producer) {
    return new DefaultPooledObject<ApolloPooledMessageProducer>(producer);
  }

  @Override
  public void destroyObject(PooledObject<ApolloPooledMessageProducer> pooledObject) {
    // Runs when the pool destroys a producer, e.g. one that ApolloMessageProducer invalidated
    // after a failed transaction.
    pooledObject.getObject().close();
  }
}
