/*
 * Number field editor whose text box accepts only inserts matching the number pattern, and whose
 * finish passes the text, with commas removed, to the vodel.
 */
package eye.swing.common;

import eye.prop.NameInfo;
import eye.swing.FieldEditor;
import eye.vodel.common.NumberVodel;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TextNumberEditor extends FieldEditor<NumberVodel, JTextField> {

	public TextNumberEditor() {
		setInput(createTextBox());
	}

	private static JTextField createTextBox() {
		JTextField box = new JTextField();
		box.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				// Each insert must match as a whole, so a pasted string with one bad character is
				// dropped entirely; text set by configureInput passes through this check too.
				if (NameInfo.numberPart.matches(str)) {
					super.insertString(offs, str, a);
				}
			}
		});
		return box;
	}

	@Override
	protected void configureInput() {
		String text = vodel.formatValueForEdit();
		if (text != null) {
			input.setText(text);
			input.setColumns(text.length() + 1);
			input.selectAll();
		} else {
			input.setText(null);
		}
	}

	@Override
	protected void doFinish() {
		String text = input.getText();
		// Grouping commas are stripped: "1,250" reaches populate as "1250".
		text = text.replace(",", "");
		vodel.populate(text, true);
	}
}
