package eye.swing.menu;

import eye.service.ServiceEnv;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu item that calls its own actionPerformed; the constructors with a parent add it there.
 */
public abstract class EyeMenuItem extends JMenuItem {

	public EyeMenuItem(String text) {
		super(text);
		// Failures are passed to ServiceEnv.report instead of escaping to the event thread.
		addActionListener(e -> {
			try {
				actionPerformed(e);
			} catch (Throwable t) {
				ServiceEnv.report(t);
			}
		});
	}

	public EyeMenuItem(String text, JComponent parent) {
		this(text, null, parent);
	}

	/** accelerator is a KeyStroke description such as "control S" (any case key), or null */
	public EyeMenuItem(String text, String accelerator, JComponent parent) {
		this(text);
		if (accelerator != null) {
			// Only the part after the last space is upper-cased: "control s" becomes "control S",
			// and "s" (no space, key 0) becomes "S".
			int key = accelerator.lastIndexOf(' ') + 1;
			setAccelerator(KeyStroke.getKeyStroke(
					accelerator.substring(0, key) + accelerator.substring(key).toUpperCase()));
		}
		// parent must not be null.
		parent.add(this);
	}

	public abstract void actionPerformed(ActionEvent e);
}
