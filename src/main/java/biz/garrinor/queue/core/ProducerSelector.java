package biz.garrinor.queue.core;

import java.util.Map;

/**
 * Chooses the producer for a message, given the message map and a running counter.
 */
public interface ProducerSelector {
	MessageProducer select(Map<String, Object> message, long messageCounter);
}
