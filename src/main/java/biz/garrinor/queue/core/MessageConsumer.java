package biz.garrinor.queue.core;

/**
 * Runs a consumer transaction and returns whatever that transaction produced.
 */
public interface MessageConsumer {
	Object executeTransaction(ConsumerTransaction transaction);
}
