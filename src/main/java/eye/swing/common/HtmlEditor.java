package eye.swing.common;

import javax.swing.JEditorPane;

/**
 * Edits html text in place, as rendered html.
 */
public class HtmlEditor extends TextAreaEditor {

	public HtmlEditor() {
		// An html JEditorPane instead of the default JTextArea, so the text shows rendered.
		super(new JEditorPane("text/html", ""));
	}
}
