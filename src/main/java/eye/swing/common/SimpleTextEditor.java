/*
 * Single-line editor that loads the vodel's edit text fully selected and, when finished, writes
 * changed text back as a user date.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.FieldVodel;

import java.util.Date;

import javax.swing.JTextField;

public abstract class SimpleTextEditor<V extends FieldVodel> extends
		FieldEditor<V, JTextField> {

	protected String initValue;

	public SimpleTextEditor() {
		super(new JTextField());
	}

	@Override
	public void showContextMenu() {
	}

	@Override
	protected void configureInput() {
		// Kept so doFinish can skip text the user did not change.
		initValue = vodel.formatValueForEdit();
		input.setText(initValue);
		input.selectAll();
	}

	@SuppressWarnings("unused")
	@Override
	protected void doFinish() {
		String text = input.getText();
		if (ObjectUtil.equals(text, initValue))
			return;
		Date d = DateUtil.parseUserDate(text);
		assert DateUtil.isPure(d);
		vodel.setValue(d, true);

	}
}
