/*
 * Picks a producer by sorting messages into categories and cycling through a fixed pool for each
 * category. The CategoryGenerator supplies the category. The pool size for that category is read
 * once from properties and cached. The pool is built through the ProducerPoolFactory on first use
 * and cached in a concurrent map. Creation checks for null twice: first with an unsynchronized
 * read, then again inside a synchronized method. The map fields are volatile.
 */
package biz.garrinor.queue.core;

import biz.garrinor.configuration.utils.PropertyUtils;
import biz.garrinor.queue.imp.CategoryGenerator;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.Validate;

public class ProducerSelectorImp implements ProducerSelector {
	private Properties properties;
	private volatile Map<String, MessageProducer[]> producersMap;
	private ProducerPoolFactory producerFactory;
	private CategoryGenerator categoryGenerator;
	private static final String POOLSIZE_KEY = "poolsize";
	private volatile Map<String, Integer> poolSizes;

	public ProducerSelectorImp(Properties properties,
			ProducerPoolFactory producerFactory,
			CategoryGenerator categoryGenerator) {
		Validate.notNull(properties, "properties can't be null");
		Validate.notNull(producerFactory, "producer factory can't be null");
		Validate.notNull(categoryGenerator,"category generator can't be null");
		this.properties = properties;
		this.producerFactory = producerFactory;
		this.categoryGenerator = categoryGenerator;
	}

	private synchronized void loadPoolSizes() {
		if (poolSizes == null) {
			poolSizes = new ConcurrentHashMap<String, Integer>();
		}
	}

	private Map<String, Integer> getPoolSizes() {
		if (poolSizes == null) {
			loadPoolSizes();
		}
		return poolSizes;
	}

	private synchronized int loadPoolSize(String category) {
		Map<String, Integer> poolSizesT = getPoolSizes();
		Integer poolSize = poolSizesT.get(category);
		if (poolSize == null) {
			// Lookup order is poolsize.<category>, then poolsize, then 20; for example, with only
			// poolsize=5 set, every category gets 5.
			String defPoolSize = properties.getProperty(POOLSIZE_KEY, "20");
			String poolSizeObj = properties.getProperty(POOLSIZE_KEY + "."
					+ category, defPoolSize);
			poolSize = PropertyUtils.toInteger(poolSizeObj);
			poolSizesT.put(category, poolSize);
		}
		return poolSize;
	}

	private int getPoolSize(String category) {
		Integer poolSize = getPoolSizes().get(category);
		if (poolSize == null) {
			poolSize = loadPoolSize(category);
		}
		return poolSize.intValue();
	}

	private synchronized MessageProducer[] loadProducers(String category) {
		// Checked again under the lock, so two threads missing the same category do not both build
		// a pool.
		MessageProducer[] producers = producersMap.get(category);
		if (producers == null) {
			int poolSize = getPoolSize(category);
			producers = new MessageProducer[poolSize];
			for (int i = 0; i < poolSize; i++) {
				MessageProducer mp = producerFactory.makeProducer(i,
						properties, category);
				producers[i] = mp;
			}
			// The pool is put in the map only after every slot is filled, so readers never get a
			// partly built array.
			producersMap.put(category, producers);
		}
		return producers;
	}

	private synchronized void loadProducersMap() {
		if (producersMap == null) {
			producersMap = new ConcurrentHashMap<String, MessageProducer[]>();
		}

	}

	private MessageProducer[] getProducers(String category) {
		// The map must exist before loadProducers reads it; this check makes sure it does.
		if (producersMap == null) {
			loadProducersMap();
		}
		MessageProducer[] producers = producersMap.get(category);
		if (producers == null) {
			producers = loadProducers(category);
		}
		return producers;
	}

	public MessageProducer select(Map<String, Object> message,
			long messageCounter) {
		String category = categoryGenerator.generate(message);
		MessageProducer[] producerTemp = getProducers(category);
		// This is the same cached size used to build the array, so the cursor stays within its
		// length.
		int poolSize = getPoolSize(category);
		// The counter modulo the pool size picks the slot; for example, counter 47 with pool size
		// 20 gives slot 7.
		int cursor = (int) (messageCounter % poolSize);
		return producerTemp[cursor];
	}

}
