/*
 * Wraps a JSON object string and turns it, on demand, into a flat map and then a Message. asMap
 * parses the text once with json-simple and keeps each value in string form. getJson serializes
 * that map back to JSON, and asObject wraps the JSON with the optional key in a Message. Each
 * result is cached in a field after the first call, so later calls return the same instances.
 */
package biz.garrinor.queue.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JsonMessageCreator implements MessageCreator {

	private String originalJson;
	private Map<String, Object> map;
	private String json;
	private String key;
	private Message messageObject;

	public JsonMessageCreator(String json) {
		this(json, null);
	}

	public JsonMessageCreator(String json, String key) {
		// Only emptiness is checked here; malformed JSON fails later, on the first asMap or
		// asObject call.
		Validate.notEmpty(json, "json is required");
		this.originalJson = json;
		this.key = key;
	}

	protected void loadProperties(Map<String, String> object, JSONObject jsonObj) {
		Set keySet = jsonObj.keySet();
		for (Object keyObj : keySet) {
			String key = (String) keyObj;
			Object value = jsonObj.get(key);
			// A nested object or array becomes its JSON text through toString; a null stays null.
			if (value != null) {
				value = value.toString();
			}
			object.put(key, (String) value);
		}
	}

	private JSONObject parseJson(String json) {
		try {
			JSONParser parser = new JSONParser();
			// A top-level JSON value that is not an object, such as an array, fails this cast and
			// is reported as CoreQueueException like any parse error.
			return (JSONObject) parser.parse(json);
		} catch (Exception e) {
			throw new CoreQueueException("can't parse json message", e);
		}
	}

	private Map<String, String> makeParams(String json) {
		Map<String, String> object = new HashMap<String, String>();
		JSONObject jsonObj = parseJson(json);
		loadProperties(object, jsonObj);
		return object;
	}

	private String getJson() {
		if (json == null) {
			Map<String, Object> params = asMap();
			JSONObject jsonObject = new JSONObject(params);
			json = jsonObject.toJSONString();
		}
		return json;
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
			// The raw cast exposes the string map as Map<String, Object>; every value in it is
			// still a String or null.
			map = (Map<String, Object>) (Map) makeParams(originalJson);
		}
		return map;

	}

}
