/*
 * Turns each LogHandler call into one LogRecord with level, message and throwable, published
 * through one shared logger.
 */
package eye.util.logging.handler;

import eye.util.logging.LogHandler;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** passes records to the java.util.logging logger "eye", named "eye.<category>" */
public class JavaLoggingHandler implements LogHandler {

	private final Logger logger = Logger.getLogger("eye");

	@Override
	public void log(Level level, String msg, String category, Throwable thrown) {
		LogRecord record = new LogRecord(level, msg);
		record.setLoggerName(category == null ? "eye" : "eye." + category);
		record.setThrown(thrown);
		// The record's name only labels the output; level checks and handlers are those of the
		// "eye" logger.
		logger.log(record);
	}
}
