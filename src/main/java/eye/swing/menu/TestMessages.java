/*
 * Sends a fixed batch of messages through the app's reporting paths: user reports, admin reports
 * with a cause chain and with a UserException, categorised warnings, and a severe log with no
 * message. A third report is then sent after a one-second delay, and the alert message is hidden.
 */
package eye.swing.menu;

import eye.service.ServiceEnv;
import eye.swing.AlertPanel;
import eye.swing.LazyAction;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;

public class TestMessages {
	/**
	 * Incremented on each test() call and prefixed to the log messages, so output from successive
	 * runs can be told apart.
	 */
	private static int STAMP = 0;

	public static void test() {
		STAMP++;
		ServiceEnv.report("First of two messages");
		ServiceEnv.report("Second of two messages");
		Env.adminReport("Ensure Admin message's work with stack trace", new Exception("This is an Admin message",
				new Exception("This is the cause")));
		ServiceEnv.adminReport(new UserException("Yet another admin message", true));
		Log.warning(STAMP +". Try this one with a cat", "auth");
		Log.warning(STAMP +". Try this one with a cat", "auth");

		Log.severe(null, new Exception());
		Log.warning(null, new UserException(STAMP +". Should appear as remote message without stacktrace", false));
		// The delay lets the earlier messages show before the third appears alone.
		new LazyAction(1000) {
			@Override
			public void run() {
				ServiceEnv.report("Third message, should be by itself though");
				AlertPanel.hideMessage();
			}
		};

	}
}
