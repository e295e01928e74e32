package eye.swing;

import javax.swing.SwingUtilities;

/**
 * An EyeWorker that starts itself once constructed (after the current event).
 */
public abstract class PageWorker extends EyeWorker {

	public PageWorker() {
		// Deferred so the subclass constructor finishes before execute starts the work.
		SwingUtilities.invokeLater(this::execute);
	}
}
