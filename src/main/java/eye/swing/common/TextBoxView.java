package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.JLabelDisplay;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * View of a text box field; its display spans the field's width, empty or not.
 */
public class TextBoxView extends FieldView {

	@Override
	public void display() {
		// The cast below relies on super.display having set a MigLayout; the constraints drop
		// insets and fill the width.
		super.display();
		((MigLayout) getLayout()).setLayoutConstraints(new LC().insets("0").gridGap("5", "0").fillX());
	}

	@Override
	public JLabelDisplay getDisplay() {
		return (JLabelDisplay) super.getDisplay();
	}
}
