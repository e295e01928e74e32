package eye.util.logging;

import eye.util.ExceptionUtil;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** one compact line per record for the console: time, level, logger and message, then any stack trace */
public class ConsoleFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(LogConfig.standardFormat.format(record.getMillis()));
		sb.append(record.getLevel().getName()).append(' ');
		sb.append(record.getLoggerName()).append(": ");
		// The raw message: parameters are not substituted, and a null message leaves nothing after
		// the logger name.
		if (record.getMessage() != null)
			sb.append(record.getMessage());
		sb.append('\n');
		if (record.getThrown() != null)
			sb.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
		return sb.toString();
	}
}
