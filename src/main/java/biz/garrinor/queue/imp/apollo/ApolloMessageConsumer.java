/*
 * Runs caller transactions against pooled broker consumers. Each call gets the pool for its
 * properties from the shared factory, borrows a consumer and wraps it in a session exposing
 * receive, commit and rollback. The consumer is handed back to the pool in the finally block. If
 * the failure's cause chain holds a JMS IllegalStateException, the consumer is closed to force a
 * reconnect and the transaction runs again, up to "maxTriesOnDisconnection" attempts (3 by
 * default). A borrow that times out because every consumer is busy is logged at TRACE and returns
 * null.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.configuration.utils.PropertyUtils;
import biz.garrinor.logging.core.LogLevel;
import biz.garrinor.logging.core.LogWriter;
import biz.garrinor.logging.core.MessageBuilder;
import biz.garrinor.logging.imp.LogWriterFactory;
import biz.garrinor.queue.core.ConsumerSession;
import biz.garrinor.queue.core.ConsumerTransaction;
import biz.garrinor.queue.core.Message;
import biz.garrinor.queue.core.MessageConsumer;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.pool2.ObjectPool;

public final class ApolloMessageConsumer implements MessageConsumer {

  private Properties properties;
  private ApolloMessageConsumerPoolFactory poolFactory;

  /**
   * Parsed on first use and then cached for this consumer.
   */
  private Integer maxTriesOnDisconnection;

  private static final String DEFAULT_MAXTRIES_ONDISCONNECTION = "3";

  private static final String TIMEOUT_ERROR = "Timeout waiting for idle object";

  private static final LogWriter LOG = LogWriterFactory.makeLogWriter();

  public ApolloMessageConsumer(Properties properties,
      ApolloMessageConsumerPoolFactory poolFactory) {
    Validate.notNull(properties, "properties can't be null");
    Validate.notNull(poolFactory, "pool factory can't be null");

    this.properties = properties;
    this.poolFactory = poolFactory;
  }

  /**
   * Handed to the transaction so it works on the borrowed consumer without reaching the pool.
   */
  private class ConsumerSessionImp implements ConsumerSession {

    private ApolloPooledMessageConsumer consumer;

    public ConsumerSessionImp(ApolloPooledMessageConsumer consumer) {
      this.consumer = consumer;
    }

    @Override
    public Iterator<Message> receive() {
      return consumer.receive();
    }

    @Override
    public void commit() {
      consumer.commit();
    }

    @Override
    public void rollback() {
      consumer.rollback();
    }
  }

  private int getMaxTriesOnDisconnection() {
    if (maxTriesOnDisconnection == null) {
      Object maxTriesOnDisconnectionObj =
          properties.getProperty("maxTriesOnDisconnection", DEFAULT_MAXTRIES_ONDISCONNECTION);
      maxTriesOnDisconnection = PropertyUtils.toInteger(maxTriesOnDisconnectionObj);
    }

    return maxTriesOnDisconnection.intValue();
  }

  /**
   * The counter lives in a one-element array so the recursive retries share it. With the default
   * of 3, attempts 1 and 2 fail and retry because 1<3 and 2<3. Attempt 3 fails, 3<3 is false, and
   * the exception propagates.
   */
  private Object executeTransaction(int[] tries, ConsumerTransaction transaction,
      ApolloPooledMessageConsumer consumer) {
    tries[0]++;

    try {
      ConsumerSessionImp consumerSession = new ConsumerSessionImp(consumer);
      return transaction.execute(consumerSession);
    }
    catch (Exception e) {
      // indexOfThrowable walks the cause chain and returns -1 unless an element is exactly this
      // class.
      int index = ExceptionUtils.indexOfThrowable(e, javax.jms.IllegalStateException.class);
      if (index > -1 && tries[0] < getMaxTriesOnDisconnection()) {
        // the connection was lost, try again
        consumer.close(); // force to reconnect
        return executeTransaction(tries, transaction, consumer);
      }

      // Any other failure, or one on the last allowed attempt, goes up to the public
      // executeTransaction, which wraps it.
      throw e;
    }
  }

  private void invalidateObject(ObjectPool pool, ApolloPooledMessageConsumer consumer) {
    try {
      if (consumer != null) {
        pool.invalidateObject(consumer);
      }
    }
    catch (Exception e) {
      throw new ApolloQueueException("can't invalidate object", e);
    }
  }

  /**
   * If the return fails, the consumer is invalidated so the pool drops it, and the return failure
   * is thrown; a failing invalidate throws its own error instead.
   */
  private void returnObject(ObjectPool pool, ApolloPooledMessageConsumer consumer) {
    try {
      if (consumer != null) {
        pool.returnObject(consumer);
      }
    }
    catch (Exception e) {
      invalidateObject(pool, consumer);

      throw new ApolloQueueException("can't return object to the pool", e);
    }
  }

  @Override
  public Object executeTransaction(ConsumerTransaction transaction) {
    ObjectPool pool = null;
    ApolloPooledMessageConsumer consumer = null;

    try {
      pool = poolFactory.make(properties);

      // Blocks up to the pool's wait limit when all consumers are borrowed.
      consumer = (ApolloPooledMessageConsumer) pool.borrowObject();

      return executeTransaction(new int[] {0}, transaction, consumer);
    }
    catch (NoSuchElementException e) {
      String error = e.getMessage();

      // Only a NoSuchElementException with exactly this message counts as "no consumer free"; any
      // other becomes an error.
      if (TIMEOUT_ERROR.equals(error)) {
        error = new MessageBuilder().addThrowable(e).getMessage();
        LOG.writeLog(LogLevel.TRACE, ApolloMessageConsumer.class, error);

        return null;
      }

      throw new ApolloQueueException("can't execute transaction in consumer", e);
    }
    catch (Exception e) {
      throw new ApolloQueueException("can't execute transaction in consumer", e);
    }
    finally {
      // Runs on every path, including the null-returning timeout; when the consumer is still null,
      // e.g. because make failed, nothing is handed back.
      returnObject(pool, consumer);
    }
  }
}
