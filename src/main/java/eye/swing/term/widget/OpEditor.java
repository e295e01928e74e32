package eye.swing.term.widget;

import eye.swing.AbstractViewEditor;
import eye.vodel.term.TermVodel;

/**
 * Holds the focus on a selected operator term; the editor menu's actions then work on it.
 */
@SuppressWarnings("serial")
public class OpEditor extends AbstractViewEditor<TermVodel, TermView> {
	public OpEditor() {
		super(null);
	}

	@Override
	public void requestFocus() {
		// A display without a button takes no focus.
		if (display.button != null) {
			display.button.requestFocusInWindow();
		}
	}

	@Override
	protected void doBegin() {
		// The selection set here is cleared again in doCleanup.
		display.setSelected(true);
		requestFocus();
	}

	@Override
	protected void doFinish() {
	}

	@Override
	protected void doCleanup() {
		display.setSelected(false);
	}
}
