/*
 * Connects the Log facade to java.util.logging. standardSetup sets Log.loggingDir, creating the
 * directory if needed, and runs commonSetup, which resets Log, attaches a JavaLoggingHandler,
 * strips the eye logger of its old handlers, adds the console handler and applies default
 * per-category levels in configure. It then adds a rotating FileHandler and gives the org logger
 * the same console treatment. Setup can run again: the previous FileHandler is closed first, and
 * configureLogger flushes and removes every handler it finds, closing the FileHandlers among them.
 */
package eye.util.logging;

import eye.service.EyeService;
import eye.transfer.DiskCacheService;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.logging.Log.Cat;
import eye.util.logging.handler.JavaLoggingHandler;
import eye.vodel.term.Ops;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.apache.commons.lang3.time.FastDateFormat;

public class LogConfig {

	/**
	 * FastDateFormat instances are thread-safe, so these shared formats can be used from any
	 * logging thread.
	 */
	public static FastDateFormat format = FastDateFormat
			.getInstance("yyyy-MM-dd H:mm:ss:SS");
	public static FastDateFormat standardFormat = FastDateFormat
			.getInstance("H:mm:ss:SS ");

	protected static Logger eyeLogger;
	protected static String loggingFileName = "Not found";

	/**
	 * The FileHandler opened by the last standardSetup, kept so the next setup can close it and
	 * release its log files.
	 */
	private static FileHandler handler;
	/**
	 * Whether log output is also printed to the console.
	 */
	public static boolean PRINT_LOG_TO_CONSOLE = true;

	public static void addHandler(Handler handler) {
		// eyeLogger exists only after setup has run; the handler is opened to FINE whatever level
		// it had.
		eyeLogger.addHandler(handler);
		handler.setLevel(Level.FINE);
	}

	public static Logger commonSetup(Formatter standardFormatter) {

		// Order matters: reset drops earlier Log handlers before JavaLoggingHandler is added, and
		// configure needs Log.loggingDir already set by the caller.
		Log.reset();
		Log.addLogHandler(new JavaLoggingHandler());
		eyeLogger = Logger.getLogger("eye");
		eyeLogger.setLevel(Level.FINE);
		// Records then reach only the handlers added here and not the root logger's handlers as
		// well.
		eyeLogger.setUseParentHandlers(false);
		LogConfig.configureLogger(eyeLogger);
		configure();
		return eyeLogger;
	}

	public static void configure() {

		// loggingDir is set only by standardSetup, so configure called on its own throws until
		// that has run.
		if (Log.loggingDir == null) {
			throw new IllegalStateException(
					"Must call standard setup or client setup");
		} else if (!Log.loggingDir.isDirectory()) {
			throw new IllegalStateException("The directory " + Log.loggingDir
					+ " must exist");
		}
		Logger logger = Logger.getLogger("eye");
		logger.setLevel(Level.FINE);
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			handler.setLevel(Level.FINE);
		}
		// Almost every category is held at INFO; server.update alone gets CONFIG, the more verbose
		// level.
		Level defaultLevel = Level.INFO;

		Log.setDefaultLevel(defaultLevel);
		Log.setLevel(Cat.SERVER, defaultLevel);
		Log.setLevel(Cat.SERVER_ACTION, defaultLevel);
		Log.setLevel(Cat.SERVER_TIMER, defaultLevel);
		Log.setLevel(Cat.DIRTY, defaultLevel);
		Log.setLevel(Cat.UPDATE, Level.CONFIG);

		Log.setLevel(Cat.VODEL, defaultLevel);
		Log.setLevel(Cat.SERVICES, defaultLevel);
		Log.setLevel(Cat.PYTHON, defaultLevel);
		Log.setLevel(Cat.AUTH, defaultLevel);
		Log.setLevel(Cat.CONTROL_TREE, defaultLevel);
		Log.setLevel(Cat.RENDER, defaultLevel);
		Log.setLevel(Cat.SORTING, defaultLevel);
		Log.setLevel(Cat.UNDO, defaultLevel);
		Log.setLevel(Cat.HELP, defaultLevel);
		Log.setLevel(Cat.DATA, defaultLevel);
		Log.setLevel(Cat.NOTE, defaultLevel);
		Log.setLevel(Cat.DRAG, defaultLevel);
		Log.setLevel(Cat.NAV, defaultLevel);
		Log.setLevel(Cat.CUT_COPY, defaultLevel);
		Log.setLevel(Cat.WATCHLIST_UPDATE, defaultLevel);
		Log.setLevel(Cat.BACKTEST, defaultLevel);
		Log.setLevel(Cat.TEAR_SHEET, defaultLevel);
		Log.setLevel(Cat.MAIL, defaultLevel);
		Log.setLevel(Cat.TERM_PARSER, defaultLevel);
		Log.setLevel(Cat.CONTROL_FLOW, defaultLevel);
		Log.setLevel(Cat.MEMORY, defaultLevel);
		Log.setLevel(Cat.AUTH, defaultLevel);
		Log.setLevel(Cat.FOCUS, defaultLevel);
		Log.setLevel(Cat.SERVER_AWAIT, defaultLevel);
		Log.setLevel(Cat.BROKERAGE, defaultLevel);
		Log.setLevel(Cat.CAPTURE, defaultLevel);
		Log.setLevel(Cat.ANALYSIS, defaultLevel);
		Log.setLevel(Cat.TOW, defaultLevel);
		Log.setLevel(Cat.DB, defaultLevel);
		Log.setLevel(Cat.JOB, defaultLevel);
		Log.setLevel(Cat.ALERT, defaultLevel);
		Log.setLevel(Cat.SIZE, defaultLevel);

		Log.setLevel(EyeService.class, defaultLevel);
		Log.setLevel(DiskCacheService.class, defaultLevel);
		Log.setLevel(FetchService.class, defaultLevel);
		Log.setLevel(Ops.class, defaultLevel);

	}

	public static void ensureStandardSetup(String loggingDir) {
		// Guarded on eyeLogger, so once any setup has run the directory argument is ignored.
		if (eyeLogger == null) {
			standardSetup(loggingDir);
		}
	}

	public static String getLogName() {
		return loggingFileName;
	}

	public static void standardSetup() {
		// ./logs resolves against the process working directory.
		standardSetup("./logs", new StandardFormatter());
	}

	public static void standardSetup(String loggingDir) {
		standardSetup(loggingDir, new StandardFormatter());
	}

	public static Logger standardSetup(String loggingDir,
			Formatter standardFormatter) {

		// Closes the handler from an earlier setup so its log files are released before new ones
		// are opened.
		if (handler != null) {
			handler.close();
			handler = null;
		}
		Logger logger;
		Logger globalLogger = Logger.getGlobal();
		globalLogger.setLevel(Level.WARNING);
		Log.loggingDir = new File(loggingDir);
		if (!Log.loggingDir.exists()) {
			FileUtil.ensureDir(Log.loggingDir);
		}
		FileUtil.ensureNotHidden(Log.loggingDir);
		logger = commonSetup(standardFormatter);
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			handler.setLevel(Level.FINE);
		}
		assert Log.impl.getHandlers().size() > 0;
		// %u keeps concurrent processes on distinct files and %g numbers the generations; an
		// IOException or SecurityException here aborts setup as an unchecked exception.
		try {
			// rotating log files: up to 10 files of about 10 MB each
			handler = new FileHandler(loggingDir + "/log_%u.%g.log", 10000000,
					10);
			handler.setLevel(Level.FINE);
			handler.setFormatter(standardFormatter);
			logger.addHandler(handler);

		} catch (SecurityException e) {
			throw ExceptionUtil.wrap(e);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}

		assert Log.impl.getHandlers().size() > 0;
		try {
			Log.info("Server side logging started in "
					+ Log.loggingDir.getCanonicalPath());

		} catch (IOException e) {
			Log.severe(e);
		}

		configureGlobal();
		return logger;
	}

	private static void configureGlobal() {
		// Gives loggers under the org name prefix console-only output at INFO, detached from the
		// root handlers.
		Logger global = Logger.getLogger("org");
		configureLogger(global);
		global.setLevel(Level.INFO);
	}

	private static void configureLogger(Logger logger) {
		logger.setUseParentHandlers(false);
		Handler[] existingHandlers = logger.getHandlers();
		for (Handler existing : existingHandlers) {
			existing.flush();
			// Only FileHandlers are closed, releasing their files; other handlers, such as one on
			// System.out, are detached but left open.
			if (existing instanceof FileHandler) {
				existing.close();
			}
			logger.removeHandler(existing);
		}
		if (PRINT_LOG_TO_CONSOLE) {
			logger.addHandler(new StreamHandler(System.out,
					new ConsoleFormatter()) {
				@Override
				public synchronized void publish(LogRecord record) {
					super.publish(record);
					// StreamHandler buffers its output, so flushing after each record keeps
					// console lines from appearing late or being lost at exit.
					flush();
				}
			});
		}

		assert Log.impl.getHandlers().size() > 0;
	}

}
