/*
 * Sets up the shared client logger with a rotating file handler and a handler that forwards
 * warnings to the back end. setupForClient builds the dedup cache, chooses console printing and
 * checks that the eq directory is visible and writable. On first setup it creates the logger;
 * otherwise it detaches the old file handlers so that a new FileHandler rotates the logs. It then
 * removes old log files and attaches the file and remote handlers before configure. RemoteHandler
 * filters records and passes the rest to one background thread that puts them through the
 * connection service, while clearClientLogs nulls the shared state so setupForClient rebuilds it.
 */
package eye.vodel.page;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.UtilException;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.util.logging.StandardFormatter;
import eye.util.swing.SwingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Client-side logging. Log files rotate in the logs directory and files older
 * than three days are deleted.
 *
 * Any message at warning or higher is also sent to the back end. The cache
 * holds at most 150 messages, and a message is not sent again within an hour.
 */
public class ClientLogging extends LogConfig {

    /**
     * Shared by every page; setupForClient makes a new one while this is null, as after a reset
     * or a reload, whose closing of the old one rotates the logs.
     */
    private static FileHandler clientFileHandler;

    /**
     * Clears the logging directory and sets logging up again.
     */
    public static void clearClientLogs() {
        // The handler is closed first so the directory is cleared without its open log file.
        if (clientFileHandler != null)
            clientFileHandler.close();

        FileUtil.clear(Log.loggingDir); // clear the log directory

        // Nulling these three fields makes setupForClient take its first-setup path: a new logging
        // directory, a new logger from commonSetup and a new FileHandler.
        Log.loggingDir = null;
        eyeLogger = null;
        clientFileHandler = null;
        setupForClient();

        Log.warning("#######Reset Logs#########");
    }

    /**
     * Called on startup. Works both after a reset (clear client logs) and
     * during regular operation.
     */
    public static synchronized void setupForClient() {
    	// A new cache is built on every setup, so messages already sent before a reset or reload
    	// can be sent again. It holds at most 150 entries, and each expires 60 minutes after it is
    	// put.
    	REMOTE_MESSAGES = CacheBuilder.newBuilder().maximumSize(150).expireAfterWrite(60, TimeUnit.MINUTES).build();
        // Console printing is turned on only when the connection URL contains localhost.
        if (ClientConnectionService.PLAY_URL != null && ClientConnectionService.PLAY_URL.contains("localhost"))
            PRINT_LOG_TO_CONSOLE = true;
        else
            PRINT_LOG_TO_CONSOLE = false; // not for production

        try {
            String appName = "sample-client";
            String logDir = EyeConstants.getEqDir() + "/logs/";

            File file = FileUtil.ensureDir(EyeConstants.getEqDir());
            // A hidden eq directory on Windows is made visible. The handler, the logging directory
            // and the logger are then dropped so the code below rebuilds them as on first setup.
            if (FileUtil.isWindows() && file.isHidden()) {
                SwingUtil.emergencyStartupReport("Your " + file.getCanonicalPath() + " directory is hidden. We will attempt to fix it now...");
                FileUtil.ensureNotHidden(file);
                if (clientFileHandler != null) {
                    clientFileHandler.close();
                    clientFileHandler = null;
                }
                Log.loggingDir = null;
                eyeLogger = null;
            }

            if (eyeLogger == null) {
                // null on first setup and after a reset
                if (Log.loggingDir == null) {
                    Log.loggingDir = new File(logDir);
                    FileUtil.ensureDir(Log.loggingDir);
                }

                eyeLogger = commonSetup(new StandardFormatter());
                try {
                    // Writing the readme also checks that the directory is writable. If it fails,
                    // the user is told and the process exits with -1.
                    FileUtil.saveFile(Log.loggingDir.getAbsoluteFile() + "/readme.txt",
                            "Logs rotate from 0 to 19, most recent logs are always 0. We rotate the log everytime the page is reloaded or restored");
                } catch (Throwable e) {
                    System.out.print(ExceptionUtil.toStringWithStackTrace(e));
                    SwingUtil.emergencyStartupReport("Your " + Log.loggingDir.getParentFile().getCanonicalPath()
                            + " directory cannot be written to. Try renaming it and running Sample Client again.");
                    System.exit(-1);
                }
            } else {
                // flush, close and remove the existing file handlers
                for (Handler handler : eyeLogger.getHandlers()) {
                    // Only FileHandler instances are removed here; the remote handler is replaced
                    // later by createRemoteLogger. Nulling clientFileHandler forces a new
                    // FileHandler below, and opening it rotates the existing files.
                    if (handler instanceof FileHandler) {
                        handler.flush();
                        handler.close();
                        eyeLogger.removeHandler(handler);
                        // a new handler rotates the logs, as the readme says
                        clientFileHandler = null;
                    }

                }
            }

            // In the FileHandler pattern below, this is generation 0 with unique number 0, the
            // newest log when no other process holds the lock.
            loggingFileName = logDir + appName + ".0.0.log";

            if (clientFileHandler == null) {
                // null on first setup, after a reset and on a reload
                File[] files = (new File(logDir)).listFiles();
                // listFiles returns null when the path is not a directory or cannot be read.
                if (files == null)
                    throw new UtilException(logDir
                            + " is not a directory and/or we could not access it. We need to access this directory.");
                for (File logFile : files) {
                    if (logFile.getName().startsWith(appName)) {
                        // Only files whose names start with the app name are checked, so the
                        // readme is never deleted here.
                        if (DateUtil.isDaysOlder(new Date(logFile.lastModified()), 3))
                            logFile.delete();
                    }
                }

                // %g is the generation and %u a unique number. Each file holds up to 1000000
                // bytes, and 20 generations, 0 to 19, are kept.
                clientFileHandler = new FileHandler(logDir + appName + ".%g.%u.log", 1000000, 20);
            }

            clientFileHandler.setFormatter(new StandardFormatter());

            eyeLogger.addHandler(clientFileHandler);
            // createRemoteLogger replaces any earlier remote handler, so one stays attached.
            createRemoteLogger();
            // configure runs only after both handlers are attached.
            configure();

        } catch (SecurityException e) {
            throw ExceptionUtil.wrap(e);
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /** Sets up logging to the back end. */
    protected static void createRemoteLogger() {
        // Removing handlers inside this loop works because getHandlers returns an array copy of
        // the logger's handlers.
        for (Handler handler : eyeLogger.getHandlers())
            if (handler instanceof RemoteHandler)
                eyeLogger.removeHandler(handler);
        RemoteHandler remoteHandler = new RemoteHandler();
        eyeLogger.addHandler(remoteHandler);
    }

	private static String UPDATE_KEY;
	/**
	 * A single thread sends remote logs one at a time and off the thread that logged them.
	 */
	private static Executor remoteLog = Executors.newFixedThreadPool(1);
	private static Cache<Object, Object> REMOTE_MESSAGES;

    private static String getUpdateKey() {
        // The key is built on the first remote send and then reused, so the time clock is read
        // only once.
        if (UPDATE_KEY == null) {
            UPDATE_KEY = "updated=\"" + EyeInfo.getTimeClock();
        }
        return UPDATE_KEY;
    }

    private static final class RemoteHandler extends Handler {

        @Override
        public void close() throws SecurityException {

        }

        @Override
        public void flush() {

        }

        @Override
        public void publish(final LogRecord record) {
			// While this flag is set, no record is sent to the back end.
			if (NavService.IGNORE_BACKTEST_DATA)
				return;
        	// Records below WARNING are dropped; for example, INFO (800) is below WARNING (900).
        	if (record.getLevel().intValue()<Level.WARNING.intValue())
            	return;
           
            if (record.getMessage() != null) {
            	// The message text is the key, so a repeat still in the cache is dropped. Records
            	// with a null message are never deduplicated. The put happens before the stack
            	// check below, so a record skipped there still blocks its message.
            	if (REMOTE_MESSAGES.getIfPresent(record.getMessage())!=null)
            		return;
            	REMOTE_MESSAGES.put(record.getMessage(), record.getMessage());
            }
            // skip errors from the classes that remote logging itself goes through
            if (record.getThrown() != null) {
            	// If any frame's class name contains one of these names, the record is skipped.
            	// This stops a failure inside remote logging from being sent again in a loop.
            	for (StackTraceElement elem:record.getThrown().getStackTrace()) {
            		String cls = elem.getClassName();
            		if (cls.contains("ConnectionService") || cls.contains("DataService") || cls.contains("ClientLogging") ||
            				cls.contains("LoginEx"))
            		return;
            	}
            }
			remoteLog .execute( () -> {
                try {
                    EyeRecord request = new EyeRecord();
                    StringBuilder sb = new StringBuilder();
                    try {
                        // If the page handle cannot be read, the failure is logged at info and the
                        // record is sent without this header.
                        sb.append(getUpdateKey() + " page=\"" + Env.getPage().toHandle() + "\"\n");
                    } catch (Throwable t) {
                        Log.info(t);
                    }
                    // The message is left out when it equals the thrown message, which the stack
                    // trace text would repeat.
                    if (record.getMessage() != null && (record.getThrown() == null || !record.getMessage().equals(record.getThrown().getMessage()))) {
                        sb.append(record.getMessage());
                        sb.append("\n");
                    }
                    if (record.getThrown() != null) {
                        // A UserException adds only the record message, not a stack trace.
                        if (record.getThrown() instanceof UserException)
                            sb.append(record.getMessage());
                        else
                            sb.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
                    }

                    request.set("clientError", sb.toString());
                    request.set("errorLevel", record.getLevel().getName());

                    ConnectionService connectionService = ServiceUtil.getServiceIfStarted(ConnectionService.class);
                    // If no connection service has started or it is not ready, the record is
                    // dropped without notice.
                    if (connectionService != null && connectionService.isReady())
                        connectionService.put("AccountControl/remoteLog", request, null);

                } catch (Throwable e) {
                    // This exception's stack includes this class's frames, so the frame check in
                    // publish keeps it from being sent.
                    Log.severe("While trying to add a remote log", e);
                }
            });
        }
    }

    /** Compact formatter with time, level and logger name. */
    public static class ClientFormatter extends Formatter {
        /**
         * This single Date is reset for each record instead of a new one being made per call.
         */
        private final Date current = new Date();

        @Override
        public String format(LogRecord record) {
            StringBuilder builder = new StringBuilder();
            // Each entry starts with a newline, then a header line with time, level and logger
            // name, then the message and any stack trace.
            builder.append("\n");

            record.getMillis();
            current.setTime(record.getMillis());

            builder.append(format.format(current));
            builder.append(" ");
            builder.append(record.getLevel());
            builder.append(" ");
            builder.append(record.getLoggerName());
            builder.append("\n");

            if (record.getMessage() != null) {
                builder.append(record.getMessage());
                builder.append("\n");
            }

            if (record.getThrown() != null)
                builder.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
            return builder.toString();
        }
    }
}
