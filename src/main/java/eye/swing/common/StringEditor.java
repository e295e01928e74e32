package eye.swing.common;

import eye.util.ObjectUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.StringVodel;

/**
 * Edits the text of a string field (also used for text boxes).
 */
public class StringEditor extends SimpleTextEditor<StringVodel> {

	@Override
	protected void doFinish() {
		// The value is set only when the text differs from initValue, so an untouched edit fires
		// no change.
		String text = input.getText();
		// FieldView hands this editor text boxes and the label box too, so the vodel is taken as
		// any string field: without the cast, javac checks it is a StringVodel
		if (!ObjectUtil.equals(text, initValue))
			((FieldVodel<String>) (FieldVodel) vodel).setValue(text, true);
	}
}
