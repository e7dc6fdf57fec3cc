/*
 * Delivers one message as a task. It flattens the creator's map to CSV, logs it with a timestamp,
 * asks the selector for a producer using the message counter, and sends the creator's Message
 * through a ProduceOneTransaction. Exceptions thrown inside the try are logged, not rethrown, and
 * the CSV is wrapped between the open and close tags.
 */
package biz.garrinor.queue.core;

import biz.garrinor.logging.core.LogLevel;
import biz.garrinor.logging.core.LogWriter;
import biz.garrinor.logging.core.MessageBuilder;
import biz.garrinor.logging.imp.LogWriterFactory;
import biz.garrinor.queue.imp.utils.Utilities;
import biz.garrinor.util.time.DateTimeUtils;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class MessageProducerRunnable implements Runnable {

	private static final LogWriter LOG = LogWriterFactory.makeLogWriter();
	private static final String SPECIAL_OPENTAG = "[[CSV[[";
	private static final String SPECIAL_CLOSETAG = "]]CSV]]";
	private ProducerSelector producerSelector;
	/**
	 * Handed to the selector, which takes it modulo the pool size to choose a producer slot.
	 */
	private long messageCounter;
	private MessageCreator messageCreator;

	public MessageProducerRunnable(
			ProducerSelector producerSelector,
			MessageCreator messageCreator, long messageCounter) {
		Validate.notNull(messageCreator, "message creator can't be null");
		Validate.notNull(producerSelector, "producer selector can't be null");
		this.messageCreator = messageCreator;
		this.producerSelector = producerSelector;
		this.messageCounter = messageCounter;
	}

	public void run() {
		// asMap and toCsv run before the try, so their exceptions, such as a JSON parse failure,
		// leave run unlogged.
		Map<String, Object> map = messageCreator.asMap();
		String strMsg = Utilities.toCsv(map);
		// The pattern gives fourteen digits, year down to second, with no separators.
		String time = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
		try {

			// No separator is written between RECEIVED and the timestamp.
			LOG.writeLog(LogLevel.INFO, MessageProducerRunnable.class,
					"RECEIVED" + time + "," + strMsg);
			MessageProducer producer = producerSelector.select(map,
					messageCounter);
			Message msg = messageCreator.asObject();
			ProduceOneTransaction produceOne = new ProduceOneTransaction(msg);
			producer.executeTransaction(produceOne);

		} catch (Exception e) {
			LOG.writeLog(LogLevel.ERROR, MessageProducerRunnable.class,
					"SENDING " + SPECIAL_OPENTAG + strMsg + SPECIAL_CLOSETAG);
			String error = new MessageBuilder().addThrowable(e).getMessage();
			LOG.writeLog(LogLevel.ERROR, MessageProducerRunnable.class, error);
		}
	}

}
