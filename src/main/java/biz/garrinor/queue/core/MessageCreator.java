package biz.garrinor.queue.core;

import java.util.Map;

/**
 * Gives two views of the same message: a Message object and a key/value map.
 */
public interface MessageCreator {
	Message asObject();
	Map<String, Object> asMap();
}
