package eye.swing.common;

import eye.util.ObjectUtil;
import eye.vodel.common.StringVodel;

/**
 * Edits the text of a string field (also used for text boxes).
 */
public class StringEditor extends SimpleTextEditor<StringVodel> {

	@Override
	protected void doFinish() {
		String text = input.getText();
		if (!ObjectUtil.equals(text, initValue))
			vodel.setValue(text, true);
	}
}
