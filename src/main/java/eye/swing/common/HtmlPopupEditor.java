package eye.swing.common;

import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

/**
 * An HtmlEditor shown in a popup under the display instead of in its place.
 */
public class HtmlPopupEditor extends HtmlEditor {
	private JidePopup popup;

	@Override
	protected void doBegin() {
		// The input is filled before the popup shows, so it opens on the current value.
		configureInput();
		popup = new JidePopup();
		popup.getContentPane().setLayout(new BorderLayout());
		// The editor itself goes into the popup, wrapped for scrolling.
		popup.getContentPane().add(new JScrollPane(this));
		popup.setDefaultFocusComponent(input);
		popup.showPopup(display);
	}

	@Override
	protected void doCleanup() {
		if (popup != null)
			popup.hidePopup();
		// Cleared, so a second cleanup hides nothing.
		popup = null;
	}
}
