package biz.garrinor.queue.core;

import biz.garrinor.queue.imp.CategoryGenerator;

import java.util.Map;

/**
 * Ignores the message and returns one constant category for every message, so ProducerSelectorImp
 * keeps a single producer pool.
 */
public class DefaultCategoryGenerator implements CategoryGenerator {

	private static final String DEFAULT_CATEGORY = "";

	public String generate(Map<String, Object> message) {
		return DEFAULT_CATEGORY;
	}

}
