package eye.swing.term.widget;

import eye.swing.AbstractViewEditor;
import eye.swing.S;
import eye.vodel.Vodel;

/**
 * Term editor state shared by the menus and views: the selected term view, the bolded variable
 * and the highlighted term.
 */
public final class T {
	private static Object boldedVar;
	private static Object highlight;

	private T() {
	}

	/** the term view the current editor is attached to, or null */
	public static TermView getView() {
		AbstractViewEditor editor = S.getLastEditor();
		// null when there is no editor or its display is not a TermView.
		return editor != null && editor.getDisplay() instanceof TermView ? (TermView) editor.getDisplay() : null;
	}

	static boolean isBolded(Object var) {
		// Bolding compares with equals, so a name and an equal name both match. Highlighting
		// compares identity.
		return var != null && var.equals(boldedVar);
	}

	static boolean isHighlighted(Object term) {
		return term != null && term == highlight;
	}

	/** shows the variable (term or name) in bold; null clears */
	public static void setBoldedVar(Object var) {
		Object old = boldedVar;
		boldedVar = var;
		// Both the old and the new target are restyled, so the old one loses the style. Only
		// vodels whose widget is a TermView are redrawn.
		restyle(old);
		restyle(var);
	}

	/** highlights the term; null clears */
	public static void setHighlight(Object term) {
		Object old = highlight;
		highlight = term;
		restyle(old);
		restyle(term);
	}

	private static void restyle(Object term) {
		if (term instanceof Vodel && ((Vodel) term).getWidget() instanceof TermView) {
			((TermView) ((Vodel) term).getWidget()).restyle();
		}
	}
}
