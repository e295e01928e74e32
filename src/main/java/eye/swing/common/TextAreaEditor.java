/*
 * Shared editor for text box fields: configureInput fills the input with the vodel's edit text and
 * keeps a copy, and doFinish compares against that copy.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.ViewEditor;
import eye.util.ObjectUtil;
import eye.vodel.common.TextBoxVodel;

import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Multi-line text editor; Ctrl-Enter finishes.
 */
public class TextAreaEditor extends FieldEditor<TextBoxVodel, JTextComponent> implements ViewEditor {
	private String initValue;

	public TextAreaEditor() {
		this(new JTextArea(5, 40));
	}

	/**
	 * Lets subclasses supply a different text component, such as an html editor pane.
	 */
	protected TextAreaEditor(JTextComponent input) {
		super(input);
	}

	@Override
	protected void configureInput() {
		initValue = vodel.formatValueForEdit();
		input.setText(initValue);
	}

	@Override
	protected void doFinish() {
		String text = input.getText();
		// Setting the value is skipped when the text is unchanged from the kept copy.
		if (!ObjectUtil.equals(text, initValue))
			vodel.setValue(text, true);
	}
}
