package eye.swing.term.widget;

import eye.prop.Prop;
import eye.swing.AbstractView;
import eye.swing.AbstractViewEditor;
import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.VodelDisplay;
import eye.swing.stock.EditorView;
import eye.vodel.Vodel;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

/**
 * Shows a term: a button for its operator (or value) followed by the views of its arguments, in
 * a row or, for a vertical layout, in a column. A root term shows only its arguments. Focusing a
 * term hands it to an editor: a value term to the ValueTermEditor, any other to the OpEditor.
 */
@SuppressWarnings("serial")
public class TermView extends AbstractView<TermVodel> implements VodelDisplay {
	/**
	 * Editors are created on first use and shared by every term view: one for value terms, one for
	 * all others.
	 */
	private static ValueTermEditor valueEditor;
	private static OpEditor opEditor;

	TermButton button;
	private boolean selected;

	/**
	 * Redisplays the nearest rendered view holding term (a new term has none yet, so its parent's
	 * view is redisplayed) and, if focus, focuses term.
	 */
	public static void render(TermVodel term, boolean focus) {
		Vodel node = term;
		// Walks up from term until a node has a TermView; a term not yet rendered has none, so its
		// nearest rendered ancestor is redisplayed.
		while (node != null && !(node.getWidget() instanceof TermView)) {
			node = node.getParent();
		}
		// With no rendered ancestor nothing is redisplayed, but focus is still requested.
		if (node != null) {
			((TermView) node.getWidget()).display();
		}
		if (focus) {
			term.requestFocus();
		}
	}

	@Override
	public void display() {
		removeAll();
		// A column for a vertical layout, else a left-aligned row with 3 pixels between views and
		// no vertical gap.
		setLayout(vodel.verticalLayout ? new BoxLayout(this, BoxLayout.Y_AXIS) : new FlowLayout(FlowLayout.LEFT, 3, 0));
		// Cleared so that restyle never touches the button of an earlier display when this is a
		// root term.
		button = null;
		if (!(vodel instanceof RootTermVodel)) {
			button = new TermButton(this);
			add(button);
		}
		// Argument views follow the button in argument order.
		for (TermVodel child : vodel.iter()) {
			add(render(child));
		}
		restyle();
		revalidate();
		repaint();
	}

	@Override
	public VodelDisplay getCurrent() {
		// The view now attached to the vodel, which after a redisplay need not be this one; null
		// when it has none.
		return vodel != null && vodel.getWidget() instanceof TermView ? (TermView) vodel.getWidget() : null;
	}

	@Override
	public AbstractViewEditor getEditor() {
		if (vodel instanceof ValueTermVodel) {
			if (valueEditor == null) {
				valueEditor = new ValueTermEditor();
			}
			return valueEditor;
		}
		if (opEditor == null) {
			opEditor = new OpEditor();
		}
		return opEditor;
	}

	/** focusing a term means editing it */
	@Override
	public void requestFocus() {
		S.setEditor(this);
	}

	void setSelected(boolean selected) {
		this.selected = selected;
		restyle();
	}

	void restyle() {
		setBorder(selected ? BorderFactory.createLineBorder(ColorService.selected) : BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// The background is always the selection colour, but it is painted only when the term is
		// highlighted.
		setOpaque(T.isHighlighted(vodel));
		setBackground(ColorService.selected);
		if (button != null) {
			// Bold if either the term or its name is bolded.
			boolean bold = T.isBolded(vodel) || T.isBolded(vodel.getName());
			button.setFont(button.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
		}
		repaint();
	}

	public void callDelete() {
		TermVodel term = vodel;
		// The parent is read before the term is deleted.
		Vodel parent = term.getParent();
		S.setEditor(null);
		term.deleteTerm();
		// Deleting the term of a variable tab closes that tab by its label; otherwise the parent
		// term is redisplayed. Any other parent gets no redisplay.
		if (parent instanceof RootTermVodel && ((RootTermVodel) parent).isVarRoot()) {
			S.docker.destroy(((RootTermVodel) parent).getLabel());
		} else if (parent instanceof TermVodel) {
			render((TermVodel) parent, false);
		}
	}

	/**
	 * inserts a call of op as a new argument (see addArg), the argument becoming its first if asFirstArg;
	 * a value term is replaced by the call, as the Tools tree does (ConciergeView), and a term that takes
	 * no new argument (a tab's whole clause) by the call with it as its first argument
	 */
	public void callInsertOp(Operator op, boolean asFirstArg) {
		// A value term becomes the call itself; otherwise, where an argument can be added, the new
		// empty argument becomes the call.
		if (vodel instanceof ValueTermVodel || canAddArg()) {
			render((vodel instanceof ValueTermVodel ? vodel : addArg()).callToExpr(op, asFirstArg), true);
		} else {
			// Otherwise this term is wrapped, always as the call's first argument whatever
			// asFirstArg says.
			S.setEditor(null);
			render(vodel.callToExpr(op, true), true);
		}
	}

	/** inserts prop as a new argument, see addArg */
	public void callInsertProp(Prop prop) {
		ValueTermVodel arg = addArg();
		arg.callSetValue(prop.getName());
		render(arg, true);
	}

	/** moves this term, as a named variable, to a new tab; a reference to it takes its place */
	public void callTearOff() {
		TermVodel term = vodel;
		// Assumes the term sits inside another term.
		TermVodel parent = (TermVodel) term.getParent();
		S.setEditor(null);
		ValueTermVodel ref = new ValueTermVodel();
		// The reference is inserted at the term's index before the term is removed, so it takes
		// the same position.
		parent.add(parent.indexOf(term), ref);
		term.removeFromParent();
		// No longer local, so its button shows its name before the operator.
		term.setLocal(false);
		((EditorView) S.root).createVarTab(term);
		ref.callSetValue(term.getName());
		render(ref, false);
	}

	/** makes this (value) term refer to the variable var */
	public void setValueToVar(TermVodel var) {
		((ValueTermVodel) vodel).callSetValue(var.getName());
		render(vodel, false);
	}

	boolean canAddArg() {
		// True if this term takes any number of arguments, or its parent does (the new argument
		// then goes after this term).
		return vodel.op.isVarArg() || (vodel.getParent() instanceof TermVodel && ((TermVodel) vodel.getParent()).op.isVarArg());
	}

	/**
	 * Adds an empty argument: at the end of this term if its operator takes any number of
	 * arguments, else after this term (the parent's operator refuses if it cannot).
	 */
	ValueTermVodel addArg() {
		// A term without a term parent (such as a root) also gets the new argument at its end,
		// after its last child.
		if (vodel.op.isVarArg() || !(vodel.getParent() instanceof TermVodel)) {
			return (ValueTermVodel) vodel.op.addArg(vodel, (TermVodel) vodel.getLastChild());
		}
		TermVodel parent = (TermVodel) vodel.getParent();
		// Inserted after this term, among its siblings.
		return (ValueTermVodel) parent.op.addArg(parent, vodel);
	}
}
