package biz.garrinor.queue.core;

/**
 * Producer-side session that accepts messages to send and a flush request.
 */
public interface ProducerSession {
	void send(Message message);

	void flush();
}
