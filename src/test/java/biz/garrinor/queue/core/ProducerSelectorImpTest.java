/*
 * Checks that the selector picks producers round-robin within the pool of each message category.
 * Each slot's producer is made only once, and the pool size comes from "poolsize.<category>" or
 * else from "poolsize".
 */
package biz.garrinor.queue.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ProducerSelectorImpTest {

	/** The producers made, by category and slot, e.g. "big2". */
	private final Map<String, MessageProducer> made = new LinkedHashMap<String, MessageProducer>();

	/**
	 * A stub producer, recorded under its category plus slot index, so the test can tell which
	 * slot was chosen.
	 */
	private MessageProducer make(int index, String category) {
		MessageProducer producer = new MessageProducer() {
			public void executeTransaction(ProducerTransaction transaction) {
			}
		};
		made.put(category + index, producer);
		return producer;
	}

	@Test
	public void selectsRoundRobinOverEachCategorysPool() {
		Properties properties = new Properties();
		properties.setProperty("poolsize", "2");
		properties.setProperty("poolsize.big", "3");
		// The producer factory ignores the properties, and the category is the message's "type"
		// value.
		ProducerSelectorImp selector = new ProducerSelectorImp(properties,
				(index, props, category) -> make(index, category),
				message -> (String) message.get("type"));
		Map<String, Object> small = Collections.<String, Object>singletonMap("type", "small");
		Map<String, Object> big = Collections.<String, Object>singletonMap("type", "big");

		long[] counters = {0, 1, 2, 3, 4, 5};
		for (long counter : counters) {
			MessageProducer selected = selector.select(small, counter);
			// E.g. counter 5 picks small slot 5 % 2 = 1 here and big slot 5 % 3 = 2 below.
			assertSame(made.get("small" + counter % 2), selected);
			selected = selector.select(big, counter);
			assertSame(made.get("big" + counter % 3), selected);
		}

		// one producer a slot, each made once: "poolsize" by default, "poolsize.big" for big
		assertEquals("[small0, small1, big0, big1, big2]", made.keySet().toString());
	}
}
