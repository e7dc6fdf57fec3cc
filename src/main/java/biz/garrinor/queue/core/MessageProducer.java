package biz.garrinor.queue.core;

/**
 * Runs a producer transaction; nothing is returned.
 */
public interface MessageProducer {
	void executeTransaction(ProducerTransaction transaction);
}
