/*
 * Formats each record as an entry set off by a blank line: a header of timestamp, ServiceEnv
 * fields, level and optional tag, then the message in key=value style and the stack trace of any
 * throwable worth showing.
 */
package eye.util.logging;

import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.UserException;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class StandardFormatter extends Formatter {
	private String tag;

	public StandardFormatter() {
	}

	public StandardFormatter(String tag) {
		this.tag = tag;
	}

	public void emitMessageAndThrowable(LogRecord record, StringBuilder sb) {

		String msg = record.getMessage();
		if (msg != null) {
			// A message whose first line holds '=' before any http: or https: is taken as
			// key=value pairs and written as is; otherwise it follows msg= on a new line. E.g.
			// user=bob\ntrace becomes user=bob msg=\ntrace, and load https:x a=1 becomes
			// msg=\nload https:x a=1.
			int equalPos = msg.indexOf("=");
			int newlinePos = msg.indexOf("\n");
			int urlPos = msg.indexOf("http:");
			int https = msg.indexOf("https:");
			// If both schemes occur, the later index is kept.
			urlPos = Math.max(urlPos, https);
			if (urlPos != -1) {
				if (equalPos > urlPos) {
					equalPos = -1;
				}
			}

			if (newlinePos > -1) {
				if (equalPos > newlinePos) {
					equalPos = -1;
				}
			}

			if (equalPos == -1) {
				sb.append(" msg=\n");
				sb.append(msg);
			} else {
				if (newlinePos == -1) {
					sb.append(" ");
					sb.append(msg);
				} else {
					sb.append(" ");
					sb.append(msg.substring(0, newlinePos));
					sb.append(" msg=");
					sb.append(msg.substring(newlinePos));

				}

			}

		}
		if (record.getThrown() != null) {
			// A UserException without a cause is shown by its message alone; any other throwable,
			// or one with a cause, gets its full stack trace.
			if (!(record.getThrown() instanceof UserException)
					|| record.getThrown().getCause() != null) {

				sb.append(ExceptionUtil.toStringWithStackTrace(record
						.getThrown()));
			}
		}
	}

	@Override
	public String format(LogRecord record) {
		try {
			StringBuilder sb = new StringBuilder();

			// Header failures, such as from ServiceEnv, are written into the entry so the message
			// itself is still logged.
			try {

				ServiceEnv env = ServiceEnv.get();
				sb.append("\n\n");
				sb.append(DateUtil.splunkLoggingFormat.format(record.getMillis()));
				sb.append(" ");

				if (env != null) {
					env.addToLog(sb);
				}
				sb.append(" level=" + record.getLevel().getName());
				if (tag != null) {
					sb.append(tag);
				}
			} catch (Throwable e) {
				sb.append("\n");
				sb.append(ExceptionUtil.toStringWithStackTrace(e));
				sb.append("\n");
			}

			emitMessageAndThrowable(record, sb);

			return sb.toString();
		} catch (Throwable e) {
			// A formatter must return text, so the error goes to stderr and a placeholder is
			// logged.
			e.printStackTrace(System.err);
			return "error writing log";
		}
	}

}
