package eye.util.swing;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class EyeLabel extends JLabel {

	/** sets the text and returns this label, for use inline */
	public JLabel text(String text) {
		// The return type is JLabel, so a chain after this call sees only JLabel methods.
		setText(text);
		return this;
	}
}
