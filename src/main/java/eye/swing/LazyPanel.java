package eye.swing;

import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Placeholder whose content is made by create() the first time it is shown; a failure shows an
 * error report instead. While doNotInit is set, showing it creates nothing.
 */
public abstract class LazyPanel extends EyePanel {
	public static boolean doNotInit;
	private boolean created;

	public static EyeBorderPanel createErrorReport(Throwable e) {
		EyeBorderPanel p = new EyeBorderPanel();
		String msg = e.getMessage() == null ? e.toString() : e.getMessage();
		p.center(new JLabel("<HTML>Sorry, this could not be shown:<br>" + msg));
		return p;
	}

	public LazyPanel() {
		super(new BorderLayout());
		addHierarchyListener(e -> {
			// Fires on every show; the created flag keeps create to a single call.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
				init();
		});
	}

	public abstract JComponent create();

	private void init() {
		// While doNotInit is on, nothing is marked created, so a show after it is cleared still
		// creates.
		if (created || doNotInit)
			return;
		// Set before create, so a failing create is not retried; the error report stays.
		created = true;
		JComponent content;
		try {
			content = create();
		} catch (Throwable t) {
			Log.warning(t);
			content = createErrorReport(t);
		}
		add(content, BorderLayout.CENTER);
		refresh();
	}
}
