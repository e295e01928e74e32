package eye.swing.term.widget;

import eye.swing.EyeButton;
import eye.swing.S;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.event.ActionEvent;

/**
 * The clickable label of a term. Clicking edits the term; dragging it drags the term.
 */
@SuppressWarnings("serial")
public class TermButton extends EyeButton {
	/**
	 * The view whose term this button labels and edits.
	 */
	private final TermView view;

	TermButton(TermView view) {
		super(label(view.vodel));
		this.view = view;
		setToolTipText(view.vodel.getToolTip());
		// Lets the button be dragged as its term.
		setTransferHandler(new AbstractTermTransferHandler(this, .4f) {
		});
	}

	/** like the term's pretty print, but only the operator of an expression */
	private static String label(TermVodel term) {
		if (term instanceof ValueTermVodel) {
			return term.toPrettyString();
		}
		// A local or unnamed term shows only its operator's name; a named one is prefixed by its
		// name, e.g. "x = " followed by the operator.
		return (term.isLocal() || term.getName() == null ? "" : term.getName() + " = ") + term.op.getName();
	}

	public TermVodel getVodel() {
		return view.vodel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A click opens the editor of this button's term view.
		S.setEditor(view);
	}
}
