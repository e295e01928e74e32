package eye.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * The label showing a field's value; clicking it opens the field's editor. next and previous are
 * the displays Tab and Shift-Tab move to.
 */
public class JLabelDisplay extends JLabel implements VodelDisplay {
	public JLabelDisplay next;
	public JLabelDisplay previous;
	private final FieldView view;

	public JLabelDisplay(FieldView view) {
		this.view = view;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Read-only fields have no editor, so clicking them does nothing.
				if (getEditor() != null)
					S.setEditor(JLabelDisplay.this);
			}
		});
	}

	@Override
	public VodelDisplay getCurrent() {
		// The display of whichever FieldView the vodel renders to now, which may not be this one;
		// null without a vodel.
		Object w = view.vodel == null ? null : view.vodel.getWidget();
		return w instanceof FieldView ? ((FieldView) w).display : null;
	}

	@Override
	public AbstractViewEditor getEditor() {
		return view.getEditor();
	}

	@Override
	public Object getVodel() {
		return view.vodel;
	}
}
