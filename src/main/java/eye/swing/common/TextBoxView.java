package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.JLabelDisplay;

/**
 * View of a text box field.
 */
public class TextBoxView extends FieldView {

	@Override
	public JLabelDisplay getDisplay() {
		return (JLabelDisplay) super.getDisplay();
	}
}
