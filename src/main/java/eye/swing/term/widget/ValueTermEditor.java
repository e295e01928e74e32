package eye.swing.term.widget;

import eye.swing.AbstractViewEditor;
import eye.vodel.Vodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Edits a value term in place of its view: Enter sets the typed text as the value and moves on
 * to the next value term, Escape cancels.
 */
@SuppressWarnings("serial")
public class ValueTermEditor extends AbstractViewEditor<ValueTermVodel, TermView> {
	private final JTextField field = new JTextField(10);
	/** the term that took the edited one's place (text naming an operator or classification), else null */
	private TermVodel replacement;

	public ValueTermEditor() {
		super(new BorderLayout());
		add(field);
		field.addActionListener(e -> finishAndGoToNext());
		// Escape cancels only while the field has the focus.
		field.registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_FOCUSED);
	}

	public void setText(String text) {
		field.setText(text);
	}

	public void finishAndGoToNext() {
		// Kept before finish(), which ends this edit; the next value is searched from the edited
		// term.
		ValueTermVodel edited = vodel;
		if (finish()) {
			// After a replacement the next value is the first one inside the new term; otherwise
			// the first value after the edited term.
			ValueTermVodel next = replacement != null ? firstValue(replacement) : nextValue(edited);
			if (next != null) {
				next.requestFocus();
			}
		}
	}

	@Override
	public void requestFocus() {
		field.requestFocusInWindow();
	}

	@Override
	protected void doBegin() {
		replacement = null;
		// A null value shows as an empty field; the text is selected so typing replaces it.
		field.setText(vodel.getValue() == null ? "" : vodel.getValueHandle());
		field.selectAll();
		// The field takes the place of the view's contents until cleanup.
		display.removeAll();
		display.add(this);
		display.revalidate();
		display.repaint();
		requestFocus();
	}

	@Override
	protected void doFinish() {
		String text = field.getText().trim();
		// Empty text, or a term with a coded formatter, is set as typed, without parsing.
		if (text.isEmpty() || vodel.codedFormatter != null) {
			vodel.callSetValue(text);
			return;
		}
		// typed text is parsed as the user parser does: an operator or classification takes the term's place
		TermVodel term = vodel.populateUserValue(text);
		if (term != vodel) {
			// A parsed term without arguments becomes a call of its operator in the edited term's
			// place; one with arguments replaces the edited term whole.
			replacement = term.getChildCount() == 0 ? vodel.callToExpr(term.op, false) : vodel.callReplace(term);
			TermView.render(replacement, false);
		}
	}

	@Override
	public void doCleanup() {
		// Restores the view's own contents in place of the field.
		display.remove(this);
		TermView.render(vodel, false);
	}

	/** the first value term after term, reading its root left to right */
	private static ValueTermVodel nextValue(TermVodel term) {
		// Climbs while the parent is a term; at each level only siblings after the current node
		// are searched, e.g. after a in f(a, g(b), c) the next value is b.
		for (Vodel node = term; node.getParent() instanceof TermVodel; node = node.getParent()) {
			TermVodel parent = (TermVodel) node.getParent();
			List<TermVodel> siblings = parent.iter();
			for (int i = parent.indexOf(node) + 1; i < siblings.size(); i++) {
				ValueTermVodel first = firstValue(siblings.get(i));
				if (first != null) {
					return first;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first, leftmost first; null when the subtree holds no value term.
	 */
	private static ValueTermVodel firstValue(TermVodel term) {
		if (term instanceof ValueTermVodel) {
			return (ValueTermVodel) term;
		}
		for (TermVodel child : term.iter()) {
			ValueTermVodel first = firstValue(child);
			if (first != null) {
				return first;
			}
		}
		return null;
	}
}
