/*
 * Unchecked exception for queue failures that can wrap a cause; JsonMessageCreator throws it when
 * JSON parsing fails.
 */
package biz.garrinor.queue.core;

public class CoreQueueException extends RuntimeException {

	private static final long serialVersionUID = 6768446889240651396L;

	public CoreQueueException(String message) {
		super(message);
	}

	public CoreQueueException(String message, Throwable cause) {
		super(message, cause);
	}

}
