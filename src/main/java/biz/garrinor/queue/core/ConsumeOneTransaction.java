/*
 * Takes at most one message from the session's iterator and commits only when a message was
 * actually read.
 */
package biz.garrinor.queue.core;

import java.util.Iterator;

public class ConsumeOneTransaction implements ConsumerTransaction {

	public Object execute(ConsumerSession session) {

		Iterator<Message> iterator = session.receive();
		if (iterator.hasNext()) {
			Message message = iterator.next();
			session.commit();
			return message;
		}
		// An empty iterator returns null with neither commit nor rollback called.
		return null;
	}

}
