/*
 * Builds a Message from a caller-supplied map. asMap copies the entries once into a string map,
 * getJson serializes that copy with json-simple, and asObject wraps the JSON and optional key in a
 * Message. Each step caches its result, so repeated calls reuse the same copy, the same JSON and
 * the same Message.
 */
package biz.garrinor.queue.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.json.simple.JSONObject;

public class MapMessageCreator implements MessageCreator {

	private Map<String, Object> originalMap;
	private Map<String, String> map;
	private String key;
	private String jsonParams;
	private Message messageObject;

	public MapMessageCreator(Map<String, Object> message) {
		this(message, null);
	}

	public MapMessageCreator(Map<String, Object> message, String key) {
		Validate.notNull(message, "message can't be null");
		Validate.isTrue(message.size() > 0, "message can't be empty");
		this.originalMap = message;
		this.key = key;
	}

	protected void loadProperties(Map<String, String> map,
			Map<String, Object> originalMap) {
		for (Map.Entry<String, Object> entry : originalMap.entrySet()) {
			String key = entry.getKey();
			// Each value must be a String or null; any other type throws ClassCastException here
			// on the first asMap call.
			String value = (String) entry.getValue();
			map.put(key, value);
		}
	}

	private String getJson() {
		if (jsonParams == null) {
			Map<String, Object> map = asMap();
			JSONObject jsonObject = new JSONObject(map);
			jsonParams = jsonObject.toJSONString();
		}
		return jsonParams;
	}

	@Override
	public Message asObject() {
		if (messageObject == null) {
			String json = getJson();
			messageObject = new Message(key, json);
		}
		return messageObject;
	}

	@Override
	public Map<String, Object> asMap() {
		if (map == null) {
			Map<String, String> mapT = new HashMap<String, String>();
			loadProperties(mapT, originalMap);
			// The field is assigned only after the copy is fully filled.
			map = mapT;
		}
		return (Map<String, Object>) (Map) map;
	}

}
