package eye.util.logging;

import java.util.logging.Level;

/** receives the records LogManager lets through */
public interface LogHandler {

	/** msg, category and thrown may each be null */
	void log(Level level, String msg, String category, Throwable thrown);
}
