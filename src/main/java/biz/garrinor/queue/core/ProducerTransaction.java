package biz.garrinor.queue.core;

/**
 * Unit of producer work run against a session, with no return value.
 */
public interface ProducerTransaction {
	void execute(ProducerSession session);
}
