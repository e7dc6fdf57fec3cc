/*
 * Holds a message's non-empty text, an optional key and an id, plus a map of extra properties
 * created on first use. toString returns the text.
 */
package biz.garrinor.queue.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class Message {

	private String text;
	private String key;
	/**
	 * Protected and never assigned in this class, so it stays 0 unless a subclass sets it.
	 */
	protected long id;
	private Map<String, Object> properties;

	public Message(String key, String text) {
		// Delegating means the empty-text check also applies when a key is given.
		this(text);
		this.key = key;
	}

	public Message(String text) {
		Validate.notEmpty(text, "text can't be empty");
		this.text = text;
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return this.text;
	}

	/**
	 * Synchronized with a second null check, so concurrent first callers create only one map.
	 */
	private synchronized void loadProperties() {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
	}

	private Map<String, Object> getProperties() {
		if (properties == null) {
			loadProperties();
		}
		return properties;
	}

	public Object getProperty(String key) {
		return getProperties().get(key);
	}

	public void removeProperty(String key) {
		getProperties().remove(key);
	}

	public void putProperty(String key, Object value) {
		getProperties().put(key, value);
	}

	public String toString() {
		return this.text;
	}

	public String getKey() {
		return this.key;
	}

}
