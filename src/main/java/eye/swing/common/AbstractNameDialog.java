/*
 * Builds a one-field name dialog: createContent sets the stored title and adds a name field
 * prefilled with the default name, which subclasses read in run.
 */
package eye.swing.common;

import eye.swing.EyeDialog;
import eye.swing.widget.MigPanel;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Dialog asking for a name; run reads it from the name field.
 */
public abstract class AbstractNameDialog extends EyeDialog {
	private final String title;
	private final String defaultName;
	protected JTextField name;

	public AbstractNameDialog(String title, String defaultName) {
		this.title = title;
		this.defaultName = defaultName;
	}

	@Override
	protected JComponent createContent() {
		setTitle(title);
		cur = new MigPanel();
		name = addTextField("Name", defaultName);
		// Selecting the default lets the first keystroke replace it.
		name.selectAll();
		return cur;
	}
}
