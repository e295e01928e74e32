package eye.swing.menu;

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
		addActionListener(this::actionPerformed);
	}

	public EyeMenuItem(String text, JComponent parent) {
		this(text, null, parent);
	}

	/** accelerator is a KeyStroke description such as "control S", or null */
	public EyeMenuItem(String text, String accelerator, JComponent parent) {
		this(text);
		if (accelerator != null)
			setAccelerator(KeyStroke.getKeyStroke(accelerator));
		parent.add(this);
	}

	public abstract void actionPerformed(ActionEvent e);
}
