/*
 * Static front end for the application's logging: each level method forwards to the shared
 * LogManager in impl and tags the entry with a category string, one of the Cat constants or null,
 * that LogManager checks for per-category levels. Several overloads test isLoggable before
 * building a costly message, so the Callable or Returnable suppliers run only when the entry would
 * be kept. fatal writes only the first fatal entry of a run and always throws. save and delete
 * queue file work on one single-threaded executor, so it runs off the caller's thread in
 * submission order, under paths built from loggingDir, which LogConfig sets during setup.
 */
package eye.util.logging;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.charactoristic.Returnable;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public class Log {

	public static final String CATEGORY = Cat.LOGGING;

	/**
	 * Not final: reset swaps in a new LogManager, so handlers and levels set through the old one
	 * stop applying; LogConfig.commonSetup calls reset and then adds its handler again.
	 */
	public static LogManager impl = new LogManager();

	/**
	 * Set once the first fatal entry is written and never cleared here, not even by reset, so
	 * later fatal calls only throw.
	 */
	private static boolean reportedFatal;

	/**
	 * One worker thread, so queued saves and deletes run one at a time in the order they were
	 * submitted.
	 */
	private static ExecutorService fileSaving = Executors
			.newFixedThreadPool(1);

	/**
	 * Category names passed as the category argument; LogConfig.configure sets most of them to
	 * INFO.
	 */
	public static class Cat {
		public static final String DIRTY = "dirty";
		public static final String FILE = "file";
		public static final String AUTH = "auth";
		public static final String SERVICES = "services";
		public static final String VODEL = "vodel";
		public static final String DATA = "data";
		public static final String TABLE_VIEW = "view.table";
		public static final String CONTROL_FLOW = "control.flow";
		public static final String LOGIN = "login";
		public static final String RENDER = "render";
		public static final String CHART = "chart";
		public static final String SERVER = "server";
		public static final String SERVER_TIMER = "timer.server";
		public static final String TERM_RENDER = "term.render";
		public static final String AUTO_SUGGEST = "suggest";
		public static final String FOCUS = "focus";
		public static final String DB = "database";
		public static final String LOGGING = "logging";
		public static final String PYTHON = "python";
		public static final String SERVER_AWAIT = "server.await";
		public static final String CONTROL_TREE = "controlTree";
		public static final String SERVER_ACTION = "server.action";
		public static final String SORTING = "treeMap.sorting";
		public static final String UNDO = "undo";
		public static final String UPDATE = "server.update";
		public static final String HELP = "help";
		public static final String WATCHLIST_UPDATE = "server.update.watchlist";
		public static final String DRAG = "drag";
		public static final String NOTE = "note";
		public static final String NAV = "nav";
		public static final String CUT_COPY = "cut-copy";
		public static final String TEAR_SHEET = "tearSheet";
		public static final String MAIL = "mail";
		public static final String TERM_PARSER = "term.parser";
		public static final String CAPTURE = "capture";
		public static final String MEMORY = "memory";
		public static final String BROKERAGE = "brokerage";
		public static final String BACKTEST = "server.backtest";
		public static final String RICH_TEXT = "ui.text";
		public static final String ANALYSIS = "data.analysis";
		public static final String TOW = "tow";
		public static final String JOB = "job";
		public static final String WEB_SITE = "website";
		public static final String ALERT = "alert";
		public static final String SIZE = "ui.size";
	}

	public static void addLogHandler(LogHandler handler) {
		impl.addLogHandler(handler);
	}

	public static void assertWarning(Throwable exception) {
		warning(exception);
		// With assertions enabled, assertThrow rethrows the exception after it has been logged;
		// with them disabled the assert is skipped and only the warning remains.
		assert assertThrow(exception);

	}

	/**
	 * Never returns normally; the boolean return type only lets it sit inside an assert statement.
	 */
	private static boolean assertThrow(Throwable exception) {
		
		throw ExceptionUtil.wrap(exception);
	}

	public static void clearLogHandlers() {
		impl.clearLogHandlers();
	}

	/**
	 * The message is built only inside this call; if the supplier throws, that exception is logged
	 * as a warning instead of the config entry.
	 */
	public static void config(Callable<String> callable, String category) {
		try {
			String message = callable.call();
			impl.config(message, category);
		} catch (Exception e) {
			warning(e);
		}

	}

	public static void config(Object msg, Object arg, String category) {
		impl.config(ObjectUtil.format(msg, arg), category);
	}

	public static void config(String msg, String category) {
		impl.config(msg, category);
	}

	public static void config(String msg, Throwable e, String category) {
		impl.log(Level.CONFIG, msg, category, e);
	}

	public static void config(final Throwable e, String category) {
		if (isConfig(category)) {
			impl.log(Level.CONFIG, null, category, e);
		}
	}

	/**
	 * Queues removal of the file save would write and of its nine numbered variants, e.g.
	 * data/x.csv, then x-1.csv through x-9.csv; each failure is ignored so one missing file does
	 * not stop the rest.
	 */
	public static void delete(final String fileName, final String category) {

		fileSaving.submit(() -> {

			for (int i = 0; i < 10; i++) {
				String path = getPathForFileSave(fileName, category);
				if (i > 0) {
					int idx = path.lastIndexOf(".");
					path = path.substring(0, idx) + "-" + i
							+ path.substring(idx);
				}
				try {
					FileUtil.delete(path);
				} catch (Throwable e) {

				}
			}

		});

	}

	/**
	 * Passes no throwable, so the main overload reaches its last branch and throws new
	 * IllegalStateException(msg, null).
	 */
	public static IllegalStateException fatal(String msg) {
		return fatal(msg, "fatal", null);
	}

	/**
	 * The fresh IllegalStateException is a RuntimeException, so the main overload throws it
	 * unchanged.
	 */
	public static IllegalStateException fatal(String msg, String category) {
		return fatal(msg, category, new IllegalStateException(msg));
	}

	/**
	 * only the first fatal is reported to the log.
	 * 
	 */
	public static IllegalStateException fatal(String msg, String category,
			Throwable throwable) {

		// Never returns normally: Errors and RuntimeExceptions are rethrown unchanged and anything
		// else, null included, is wrapped, so the return type only lets callers write throw
		// Log.fatal(...) to satisfy the compiler.
		if (!reportedFatal) {
			severe(msg, category, throwable);
			reportedFatal = true;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		}
		throw new IllegalStateException(msg, throwable);
	}

	public static IllegalStateException fatal(String msg, Throwable throwable) {
		return fatal(msg, "fatal", throwable);
	}

	/**
	 * Uses the category root; a throwable without a message logs a null message.
	 */
	public static void fatal(Throwable t) {
		fatal(t.getMessage(), "root", t);
	}

	public static void fatal(Throwable t, String category) {
		fatal(t.getMessage(), category, t);
	}

	/**
	 * With assertions enabled the AssertionError is thrown before anything is logged; only with
	 * them disabled is the SEVERE entry written, with no category.
	 */
	public static void fatalInAssert(String msg) {
		assert false : msg;
		impl.log(Level.SEVERE, msg, null, null);
	}

	public static void fatalInAssert(Throwable fatal) {
		// Here the entry is written first, and the assert then fails only when assertions are
		// enabled.
		severe(fatal);
		assert (false) : fatal.getMessage();

	}

	public static void fine(Returnable<String> message, String category) {
		// message.call() runs only when FINE is loggable for the category.
		if (impl.isLoggable(Level.FINE, category)) {
			fine(message.call(), category);
		}

	}

	public static void fine(String msg) {
		fine(msg, null);
	}

	public static void fine(final String msg,
			final Callable<String> returnable, final String category) {
		String msg2 = msg;
		// The supplier runs only when FINER is loggable, though the result is logged at FINE: msg
		// load with a supplier returning 3 rows logs load: 3 rows under FINER and just load
		// otherwise. A failing supplier is logged as a warning and the bare msg is still written.
		if (impl.isLoggable(Level.FINER, category)) {
			try {
				String message = returnable.call();
				msg2 += ": " + message;
			} catch (Exception e) {
				warning(e);
			}
		}
		fine(msg2, category);

	}

	public static void fine(String msg, String category) {
		impl.fine(msg, category);
	}

	public static void finer(String msg) {
		finer(msg, null);
	}

	public static void finer(String msg, String category) {
		impl.finer(msg, category);
	}

	public static void finest(String msg) {
		finest(msg, null);
	}

	public static void finest(String msg, String category) {
		impl.finest(msg, category);
	}

	public static Level getDefaultLevel() {
		return impl.getLevel();
	}

	public static String getPathForFileSave(String fileName, String category) {
		try {
			return loggingDir.getCanonicalPath() + File.separator + category
					+ File.separator + fileName;
		} catch (IOException e) {
			return "ERROR";
		}
	}

	public static void info(String msg) {
		info(msg, null);
	}

	public static void info(String msg, String category) {
		impl.info(msg, category);
	}

	public static void info(Throwable t) {
		String msg = t.getMessage();
		impl.log(Level.INFO, msg, null, t);
	}

	public static void info(Throwable t, String category) {
		impl.log(Level.INFO, t.getMessage(), category, t);
	}

	public static boolean isConfig(String category) {
		return impl.isLoggable(Level.CONFIG, category);
	}

	public static boolean isFine(String category) {
		return impl.isLoggable(Level.FINE, category);
	}

	public static boolean isInfo(String category) {
		return impl.isLoggable(Level.INFO, category);
	}

	public static boolean isLoggable(Level level) {
		return impl.isLoggable(level);
	}

	public static boolean isLoggable(Level level, String category) {
		return impl.isLoggable(level, category);
	}

	public static void log(String msg, Level level, String category,
			Throwable t) {
		impl.log(level, msg, category, t);
	}

	/**
	 * Throws AssertionError when assertions are enabled; otherwise it falls through to a plain
	 * warning.
	 */
	public static void maybeAssert(String msg) {
		assert false : msg;
		warning(msg);
	}

	public static void out(Object t) {
		// Despite the name, output goes to the log at WARNING, not to standard out.
		warning(ObjectUtil.format(t));
	}

	public static void removeLogHandler(LogHandler handler) {
		impl.removeLogHandler(handler);
	}

	public static void report(final Throwable e) {
		// Interrupts are control flow, so they are noted at INFO only.
		if (e instanceof Interupt || e instanceof InterruptedException) {
			info("Control Flow:" + e.getClass().getSimpleName());
		} else if (e instanceof UserException) {
			// Expected user errors go to INFO and unexpected ones to SEVERE, both by message only,
			// so no stack trace is attached.
			final UserException u = (UserException) e;
			if (u.expected) {
				info(u.getMessage());
			} else {
				severe(u.getMessage());
			}
		} else if (e instanceof SocketException
				|| e instanceof ConnectException) {
			// Socket and connection failures get WARNING with the throwable; everything else is
			// SEVERE.
			warning(e);
		} else {
			severe(e);
		}
	}

	public static void reset() {
		impl = new LogManager();
	}

	public static String save(final String fileName, final String content,
			final String category) {

		// Returned at once, before the write has run; if the first attempt fails the content lands
		// in a numbered variant, so the returned path may not name the file actually written.
		final String path = getPathForFileSave(fileName, category);
		
		fileSaving.submit(() -> {
			// Up to ten attempts, stopping at the first success; the exception from the last
			// attempt is logged, as the caller never sees the executor task's outcome.
			for (int i = 0; i < 10; i++) {
				String savePath = path;
				if (i > 0) {
					// Inserts -i before the last dot: logs/data/report.txt on attempt 2 becomes
					// logs/data/report-2.txt.
					int idx = path.lastIndexOf(".");
					savePath = savePath.substring(0, idx) + "-" + i
							+ savePath.substring(idx);
				}
				try {
					FileUtil.saveFile(savePath, content);
					break;
				} catch (Throwable e) {
					if (i == 9) {
						warning("Could not save " + path, e);
					}
				}
			}

		});

		return path;

	}

	public static void setDefaultLevel(Level newLevel) {
		impl.setDefaultLevel(newLevel);
	}

	public static void setLevel(Class<? extends EyeService> serviceClass,
			Level newLevel) {
		// Service classes are mapped to a category name by ServiceUtil.getCat, so they share the
		// same per-category setting as plain string categories.
		setLevel(ServiceUtil.getCat(serviceClass), newLevel);

	}

	public static void setLevel(EyeService service, Level newLevel) {
		setLevel(ServiceUtil.getCat(service.getClass()), newLevel);
	}

	public static void setLevel(String category, Level newLevel) {
		impl.setLevel(category, newLevel);
	}

	public static void severe(String msg) {
		severe(msg, null, null);
	}

	public static void severe(String msg, String category) {
		severe(msg, category, null);
	}

	/**
	 * category is a string that identifies a GROUP of related log items, so
	 * that they can be isolated from others.
	 */
	public static void severe(String msg, String category, Throwable e) {
		impl.severe(msg, category, e);
	}

	public static void severe(String msg, Throwable e) {
		impl.severe(msg, null, e);
	}

	public static void severe(Throwable e) {
		impl.severe(e.getMessage(), null, e);
	}

	public static void temp(Object msg) {
		// Ad hoc messages go to WARNING under the fixed category temp, so they can be filtered as
		// a group; msg + "" turns null into the text null.
		impl.warning(msg + "", "temp", null);
	}

	public static void temp(Object msg, Throwable e) {
		impl.warning(msg + "", "temp", e);
	}

	public static void warning(Object warning) {
		// Throwables go to warning(Throwable) so their message and stack trace are kept rather
		// than formatted as text.
		if (warning instanceof Throwable) {
			warning((Throwable) warning);
		} else {
			warning(warning + "", null, null);
		}
	}

	public static void warning(Object msg, String category) {
		warning(msg, category, null);
	}

	public static void warning(Object msg, String category, Throwable e) {
		impl.warning(ObjectUtil.format(msg), category, e);
	}

	public static void warning(Object msg, Throwable e) {
		warning(msg, null, e);
	}

	public static void warning(Throwable e) {
		impl.warning(e.getMessage(), null, e);
	}

	static void registerLevel(Level level) {
		impl.registerLevel(level);
	}

	public static File loggingDir;

	/**
	 * Supplier for fine(msg, Callable, category): call() captures the stack at the moment it runs,
	 * so the costly trace is built only when FINER is on.
	 */
	public static final Callable<String> callFromWhere = new Callable<String>() {

		@Override
		public String call() throws Exception {

			return " from "
					+ ExceptionUtil.toStringWithStackTrace(new Exception());
		}
	};

}
