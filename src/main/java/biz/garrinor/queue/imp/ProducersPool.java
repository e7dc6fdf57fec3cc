/*
 * Sends messages asynchronously. Each send wraps a message creator, the producer selector and a
 * sequence number into a runnable and runs it on a fixed thread pool. The pool is sized by
 * "executorsize", 20 by default. The selector and executor are each created once, under the
 * instance lock, on first use; a selector may instead be injected. shutDown stops new tasks and
 * blocks until queued sends finish; after that the executor rejects new sends.
 */
package biz.garrinor.queue.imp;

import biz.garrinor.configuration.utils.PropertyUtils;
import biz.garrinor.queue.core.CoreQueueException;
import biz.garrinor.queue.core.DefaultCategoryGenerator;
import biz.garrinor.queue.core.MessageCreator;
import biz.garrinor.queue.core.MessageProducerRunnable;
import biz.garrinor.queue.core.ProducerPoolFactory;
import biz.garrinor.queue.core.ProducerSelector;
import biz.garrinor.queue.core.ProducerSelectorImp;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.Validate;

public class ProducersPool {

  private static final String EXECUTORSIZE_KEY = "executorsize";

  private Properties properties;
  private AtomicLong messageCounter = new AtomicLong(0L);

  private ExecutorService executor;
  private ProducerSelector producerSelector;

  public ProducersPool(Properties properties) {
    Validate.notNull(properties, "properties can't be null");

    this.properties = properties;
  }

  /**
   * The default selector combines the pool's properties with BackupProducerPoolFactory and
   * DefaultCategoryGenerator.
   */
  private synchronized void loadProducerSelector() {
    if (producerSelector == null) {
      ProducerPoolFactory producerPoolFactory = new BackupProducerPoolFactory();
      CategoryGenerator categoryGenerator = new DefaultCategoryGenerator();

      producerSelector =
          new ProducerSelectorImp(properties, producerPoolFactory, categoryGenerator);
    }
  }

  /**
   * Replaces the selector for later sends; when set before first use, the default one is never
   * built.
   */
  public void setProducerSelector(ProducerSelector producerSelector) {
    this.producerSelector = producerSelector;
  }

  public ProducerSelector getProducerSelector() {
    if (producerSelector == null) {
      loadProducerSelector();
    }

    return producerSelector;
  }

  private synchronized void loadExecutor() {
    if (executor == null) {
      String defExecutorSize = "20";
      defExecutorSize = properties.getProperty(EXECUTORSIZE_KEY, defExecutorSize);
      int executorSize = PropertyUtils.toInteger(defExecutorSize);

      // A size below one makes newFixedThreadPool throw IllegalArgumentException.
      executor = Executors.newFixedThreadPool(executorSize);
    }
  }

  private ExecutorService getExecutor() {
    if (executor == null) {
      loadExecutor();
    }
    return executor;
  }

  public void shutDown() {
    // Calling shutDown before any send still creates an executor, only to shut it down.
    ExecutorService executorService = getExecutor();
    executorService.shutdown();

    // Polls every 10 ms; an interruption while sleeping becomes CoreQueueException and ends the
    // wait.
    while (!executorService.isTerminated()) {
      try {
        Thread.sleep(10L);
      } catch (Exception e) {
        throw new CoreQueueException("error on waiting for shutdown", e);
      }
    }
  }

  protected Runnable makeMessageProducer(MessageCreator messageCreator) {
    ProducerSelector selector = getProducerSelector();
    // getAndIncrement returns the value before the increment, so the first message gets 0 and
    // concurrent senders get distinct numbers.
    long count = messageCounter.getAndIncrement();

    return new MessageProducerRunnable(selector, messageCreator, count);
  }

  public void send(MessageCreator messageCreator) {
    Runnable runnable = makeMessageProducer(messageCreator);
    ExecutorService executorService = getExecutor();
    executorService.execute(runnable);
  }
}
