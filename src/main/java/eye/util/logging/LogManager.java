package eye.util.logging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Filters log records by category level and hands them to the LogHandlers. A category without its
 * own level uses that of its nearest dotted parent ("server.update.watchlist", "server.update",
 * "server"), and then the default level.
 */
public class LogManager {

	private final List<LogHandler> handlers = new CopyOnWriteArrayList<>();
	private final Map<String, Level> levels = new ConcurrentHashMap<>();
	private volatile Level defaultLevel = Level.INFO;

	public void addLogHandler(LogHandler handler) {
		handlers.add(handler);
	}

	public void clearLogHandlers() {
		handlers.clear();
	}

	public void config(String msg, String category) {
		log(Level.CONFIG, msg, category, null);
	}

	public void fine(String msg, String category) {
		log(Level.FINE, msg, category, null);
	}

	public void finer(String msg, String category) {
		log(Level.FINER, msg, category, null);
	}

	public void finest(String msg, String category) {
		log(Level.FINEST, msg, category, null);
	}

	public List<LogHandler> getHandlers() {
		return handlers;
	}

	/** the default level */
	public Level getLevel() {
		return defaultLevel;
	}

	public void info(String msg, String category) {
		log(Level.INFO, msg, category, null);
	}

	/** against the default level */
	public boolean isLoggable(Level level) {
		// Category levels are not consulted here, only the default.
		return level.intValue() >= defaultLevel.intValue();
	}

	public boolean isLoggable(Level level, String category) {
		return level.intValue() >= getLevel(category).intValue();
	}

	public void log(Level level, String msg, String category, Throwable thrown) {
		// The level is checked once for all handlers; the copy-on-write list lets handlers be
		// added or removed while a record is being handed out.
		if (isLoggable(level, category))
			for (LogHandler handler : handlers)
				handler.log(level, msg, category, thrown);
	}

	/** records of the level are logged from now on: the default level drops to it if it is higher */
	public void registerLevel(Level level) {
		// Only ever lowers the default level; a level above the current default changes nothing.
		if (level.intValue() < defaultLevel.intValue())
			defaultLevel = level;
	}

	public void removeLogHandler(LogHandler handler) {
		handlers.remove(handler);
	}

	public void setDefaultLevel(Level level) {
		defaultLevel = level;
	}

	public void setLevel(String category, Level level) {
		levels.put(category, level);
	}

	public void severe(String msg, String category, Throwable thrown) {
		log(Level.SEVERE, msg, category, thrown);
	}

	public void warning(String msg, String category, Throwable thrown) {
		log(Level.WARNING, msg, category, thrown);
	}

	private Level getLevel(String category) {
		// Walks up the dotted parents, for example "server.update.watchlist", then
		// "server.update", then "server", and stops at null; a null category skips the walk and
		// gets the default level.
		for (String c = category; c != null; c = c.contains(".") ? c.substring(0, c.lastIndexOf('.')) : null) {
			Level level = levels.get(c);
			if (level != null)
				return level;
		}
		return defaultLevel;
	}
}
