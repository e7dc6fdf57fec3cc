/*
 * Checks that the map and JSON message creators give back their map, a JSON text that parses to
 * that same map, and the given key, and that they refuse empty input and bad JSON.
 */
package biz.garrinor.queue.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Test;

public class MessageCreatorTest {

	@Test
	public void mapCreatorGivesTheMapAndItsJsonWithTheKey() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "ana");
		map.put("city", "lima");
		MapMessageCreator creator = new MapMessageCreator(map, "k1");

		assertEquals(map, creator.asMap());
		Message message = creator.asObject();
		assertEquals("k1", message.getKey());
		assertEquals(map, JSONValue.parse(message.getText()));
	}

	@Test
	public void jsonCreatorFlattensValuesToText() {
		JsonMessageCreator creator = new JsonMessageCreator("{\"a\":1,\"b\":\"x\",\"c\":null}", "k2");

		Map<String, Object> expected = new HashMap<String, Object>();
		// Values are flattened to text: the number 1 becomes "1", while a JSON null stays null.
		expected.put("a", "1");
		expected.put("b", "x");
		expected.put("c", null);
		assertEquals(expected, creator.asMap());
		Message message = creator.asObject();
		assertEquals("k2", message.getKey());
		assertEquals(expected, JSONValue.parse(message.getText()));
		// Made without a key, the message's key is null.
		assertNull(new JsonMessageCreator("{\"a\":1}").asObject().getKey());
	}

	@Test
	public void emptyMessagesAreRefused() {
		assertRefused(() -> new MapMessageCreator(null, "k"));
		assertRefused(() -> new MapMessageCreator(new HashMap<String, Object>(), "k"));
		assertRefused(() -> new JsonMessageCreator("", "k"));
	}

	@Test
	public void invalidJsonFailsWithCoreQueueException() {
		// A cut-off object and an array that is not an object; asObject must fail on both with
		// this message.
		for (String json : new String[] {"{\"a\":", "[1,2]"}) {
			try {
				new JsonMessageCreator(json, "k").asObject();
				fail(json + " was accepted");
			} catch (CoreQueueException e) {
				assertEquals("can't parse json message", e.getMessage());
			}
		}
	}

	/**
	 * Passes only when the creation throws IllegalArgumentException; any other exception
	 * propagates and fails the test.
	 */
	private static void assertRefused(Runnable creation) {
		try {
			creation.run();
			fail("accepted");
		} catch (IllegalArgumentException e) {
			// refused
		}
	}
}
