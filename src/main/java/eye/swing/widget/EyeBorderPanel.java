/*
 * Keeps at most one component in each of the center, north and south regions, swapping the old one
 * out when a setter is called.
 */
package eye.swing.widget;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;

/**
 * Panel with a BorderLayout; each setter replaces what was at that position.
 */
public class EyeBorderPanel extends EyePanel {

	public EyeBorderPanel() {
		super(new BorderLayout());
	}

	public void center(JComponent c) {
		put(c, BorderLayout.CENTER);
	}

	public void north(JComponent c) {
		put(c, BorderLayout.NORTH);
	}

	public void south(JComponent c) {
		put(c, BorderLayout.SOUTH);
	}

	private void put(JComponent c, String where) {
		// Reads the current occupant from the layout itself, so the cast relies on the
		// BorderLayout set in the constructor staying in place.
		Component old = ((BorderLayout) getLayout()).getLayoutComponent(where);
		if (old != null)
			remove(old);
		add(c, where);
		refresh();
	}
}
