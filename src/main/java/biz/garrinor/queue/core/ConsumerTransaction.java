/*
 * Unit of consumer work run against a session; any result comes back as an Object.
 */
package biz.garrinor.queue.core;

public interface ConsumerTransaction {
	Object execute(ConsumerSession session);
}
