package biz.garrinor.queue.core;

import java.util.Properties;

/**
 * Creates the producer for one pool slot index and category from configuration properties.
 */
public interface ProducerPoolFactory {
	MessageProducer makeProducer(int index, Properties properties, String category);

}
