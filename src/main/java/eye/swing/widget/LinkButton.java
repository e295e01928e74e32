package eye.swing.widget;

import eye.swing.EyeButton;

import java.awt.event.ActionEvent;

/**
 * Flat hyperlink-style button that runs its runnable when clicked.
 */
public class LinkButton extends EyeButton {
	private final Runnable action;

	public LinkButton(String text, Runnable action) {
		super(text);
		this.action = action;
		setButtonStyle(HYPERLINK_STYLE);
	}

	/**
	 * Runs the action on every click. A null action throws NullPointerException only when clicked.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		action.run();
	}
}
