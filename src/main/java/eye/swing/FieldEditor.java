package eye.swing;

import eye.vodel.FieldVodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Editor that takes the place of a field's display while editing. Enter finishes, Escape cancels,
 * Tab / Shift-Tab finish and move to the next / previous display; a right click shows the context
 * menu.
 */
public abstract class FieldEditor<V extends FieldVodel, C extends JComponent>
		extends AbstractViewEditor<V, JLabelDisplay> {
	protected C input;

	public FieldEditor() {
		super(new BorderLayout());
	}

	public FieldEditor(C input) {
		this();
		setInput(input);
	}

	@Override
	public void requestFocus() {
		input.requestFocusInWindow();
	}

	public void setInput(C input) {
		if (this.input != null)
			remove(this.input);
		this.input = input;
		add(input, BorderLayout.CENTER);
		input.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					// multi-line inputs take Enter as a new line; Ctrl-Enter finishes them
					if (!(input instanceof JTextComponent) || input instanceof JTextField
							|| e.isControlDown())
						finish();
					break;
				case KeyEvent.VK_ESCAPE:
					cancel();
					break;
				case KeyEvent.VK_TAB:
					// Consumed so the Tab is not passed on to the input.
					e.consume();
					JLabelDisplay to = e.isShiftDown() ? display.previous : display.next;
					// Moves on only if finish returns true; otherwise this editor stays open.
					if (finish() && to != null)
						S.setEditor(to);
					break;
				}
			}
		});
		// Without this Tab would move focus and never reach the key listener above.
		input.setFocusTraversalKeysEnabled(false);
		input.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					showContextMenu();
			}
		});
	}

	public void showContextMenu() {
	}

	protected abstract void configureInput();

	/** swaps the display for this editor, keeping its place and layout constraints */
	@Override
	protected void doBegin() {
		configureInput();
		swap(display, this);
		// Focus is requested after the swap, once the editor is in the component tree.
		requestFocus();
	}

	@Override
	protected void doCleanup() {
		swap(this, display);
	}

	private static void swap(JComponent out, JComponent in) {
		Container parent = out.getParent();
		// Not in a container: there is nothing to swap.
		if (parent == null)
			return;
		// Carrying the MigLayout constraints puts the incoming component in the same cell; other
		// layouts pass none.
		Object cc = parent.getLayout() instanceof MigLayout
				? ((MigLayout) parent.getLayout()).getComponentConstraints(out) : null;
		// The z-order index is the child's position in the parent, so the incoming component keeps
		// that position.
		int index = parent.getComponentZOrder(out);
		parent.remove(out);
		parent.add(in, cc, index);
		parent.revalidate();
		parent.repaint();
	}
}
