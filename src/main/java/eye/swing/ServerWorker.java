package eye.swing;

import java.awt.Cursor;

/**
 * Worker for a server call the page waits on (see PageView.doWaitingForServer); doCleanup ends
 * the wait when the worker finishes or is cancelled.
 */
public abstract class ServerWorker extends EyeWorker {

	@Override
	public void cleanup() {
		// finish calls cleanup on every outcome, including cancel, so the page's wait always ends.
		doCleanup();
	}

	public void doCleanup() {
		PageView root = S.root;
		// No root page: nothing is waiting.
		if (root != null) {
			root.waiting = false;
			// a save or update that stopped before sending is no longer being prepared
			root.setPreparingUpdate(false);
			root.setCursor(Cursor.getDefaultCursor());
		}
	}
}
