/*
 * Consumer-side session that hands out messages through an iterator and settles them with commit
 * or rollback.
 */
package biz.garrinor.queue.core;

import java.util.Iterator;

public interface ConsumerSession {
	Iterator<Message> receive();
	void commit();	
	void rollback();

}
