/*
 * Sends one fixed, non-null Message through the session and then calls flush.
 */
package biz.garrinor.queue.core;

import org.apache.commons.lang.Validate;

public class ProduceOneTransaction implements ProducerTransaction {

	private Message message;

	public ProduceOneTransaction(Message message) {
		Validate.notNull(message, "message can't be null");
		this.message = message;
	}

	public void execute(ProducerSession session) {
		session.send(message);
		session.flush();
	}

}
