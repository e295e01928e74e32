package eye.swing;

import eye.vodel.FieldVodel;
import eye.vodel.common.DateVodel;
import eye.vodel.common.NumberVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.event.ValueChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Shows a field vodel: its label (if any) and a display of its value, which opens the editor
 * for the vodel's type when clicked (none when read-only).
 */
public class FieldView extends AbstractView<FieldVodel> implements ValueChangeEvent.ValueChangeHandler {
	protected JLabel label;
	final JLabelDisplay display = new JLabelDisplay(this);

	@Override
	public void init(FieldVodel vodel) {
		vodel.addValueChangeHandler(this);
		super.init(vodel);
	}

	@Override
	public void display() {
		// display may run more than once; removeAll and a new layout rebuild the view from
		// scratch.
		removeAll();
		setLayout(new MigLayout(new LC().insets("0").gridGap("5", "0")));
		if (vodel.getLabel() != null) {
			label = new JLabel(vodel.getLabel());
			label.setLabelFor(display);
			// West keeps the label on the display's row; any other position wraps, putting the
			// display below it.
			add(label, vodel.labelPos == FieldVodel.LabelPos.West ? new CC() : new CC().wrap());
		}
		display.setToolTipText(vodel.getToolTip());
		add(display, new CC().growX());
		showValue();
	}

	public JComponent getDisplay() {
		return display;
	}

	/** the shared editor for this vodel's type, null if it is read-only or has none */
	public AbstractViewEditor getEditor() {
		// Checked in order, so where one vodel class extends another of these, the first match
		// wins.
		if (vodel == null || vodel.isReadOnly())
			return null;
		if (vodel instanceof DateVodel)
			return S.getDateEditor();
		if (vodel instanceof NumberVodel)
			return S.getNumberEditor();
		if (vodel instanceof TextAreaVodel)
			return (AbstractViewEditor) S.getTextAreaEditor();
		if (vodel instanceof StringVodel || vodel instanceof TextBoxVodel)
			return S.getStringEditor();
		return null;
	}

	public JLabel getLabel() {
		return label;
	}

	/** Tab from this field's display goes to other's, Shift-Tab back from there to here */
	public void next(FieldView other) {
		// Each call links one pair; chain a.next(b), b.next(c) to build a Tab order.
		display.next = other.display;
		other.display.previous = display;
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		showValue();
	}

	protected void showValue() {
		String text = vodel.formatValue();
		// A single space keeps the label's height when the value is empty.
		display.setText(text == null || text.isEmpty() ? " " : text);
	}
}
