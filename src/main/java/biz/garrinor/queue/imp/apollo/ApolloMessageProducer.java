/*
 * Runs each ProducerTransaction on a producer borrowed from the pool that the factory gives for
 * these properties. The transaction gets a session whose send and flush go straight to that
 * producer. The producer is returned to the pool after a successful transaction. After any
 * exception it is invalidated, and the exception is rethrown wrapped in ApolloQueueException.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.queue.core.Message;
import biz.garrinor.queue.core.MessageProducer;
import biz.garrinor.queue.core.ProducerSession;
import biz.garrinor.queue.core.ProducerTransaction;

import java.util.Properties;

import org.apache.commons.lang.Validate;
import org.apache.commons.pool2.ObjectPool;

/**
 * Runs producer transactions on pooled producers chosen by these properties. A producer whose
 * transaction fails is dropped from the pool, so a lost connection is not kept.
 */
public final class ApolloMessageProducer implements MessageProducer {

  private Properties properties;
  private ApolloMessageProducerPoolFactory poolFactory;

  public ApolloMessageProducer(Properties properties,
      ApolloMessageProducerPoolFactory poolFactory) {
    Validate.notNull(properties, "properties can't be null");
    Validate.notNull(poolFactory, "pool factory can't be null");

    this.properties = properties;
    this.poolFactory = poolFactory;
  }

  /**
   * A thin view of one borrowed producer, usable only inside the executeTransaction call that made
   * it; flush maps to the producer's commit.
   */
  private class ProducerSessionImp implements ProducerSession {

    private ApolloPooledMessageProducer producer;

    public ProducerSessionImp(ApolloPooledMessageProducer producer) {
      this.producer = producer;
    }

    @Override
    public void send(Message message) {
      producer.send(message);
    }

    @Override
    public void flush() {
      producer.commit();
    }
  }

  @Override
  public void executeTransaction(ProducerTransaction transaction) {
    ObjectPool pool = null;
    ApolloPooledMessageProducer producer = null;

    try {
      pool = poolFactory.make(properties);

      producer = (ApolloPooledMessageProducer) pool.borrowObject();

      transaction.execute(new ProducerSessionImp(producer));

      pool.returnObject(producer);
    }
    catch (Exception e) {
      // A null producer means make or borrowObject failed, so nothing was borrowed and the pool is
      // left alone; a failing returnObject still gets its producer invalidated.
      if (producer != null) {
        try {
          pool.invalidateObject(producer);
        }
        catch (Exception invalidation) {
          // A failed invalidation is kept on the original exception instead of replacing it.
          e.addSuppressed(invalidation);
        }
      }

      throw new ApolloQueueException("can't execute transaction in producer", e);
    }
  }
}
