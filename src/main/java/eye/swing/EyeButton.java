package eye.swing;

import com.jidesoft.swing.JideButton;

import eye.service.ServiceEnv;
import eye.swing.menu.EyePopupMenu;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Button that calls its own actionPerformed when clicked.
 */
public abstract class EyeButton extends JideButton {

	public EyeButton() {
		this((String) null);
	}

	public EyeButton(String text) {
		super(text);
		// Each constructor wraps actionPerformed, so nothing it throws reaches Swing.
		addActionListener(this::reportingActionPerformed);
	}

	/** an icon button; the text is shown as tooltip */
	public EyeButton(ImageIcon icon, String tooltip) {
		super(icon);
		setToolTipText(tooltip);
		addActionListener(this::reportingActionPerformed);
	}

	public abstract void actionPerformed(ActionEvent e);

	/** what the action throws is reported, as a menu item's is */
	private void reportingActionPerformed(ActionEvent e) {
		try {
			actionPerformed(e);
		} catch (Throwable t) {
			ServiceEnv.report(t);
		}
	}

	public EyeButton asCompact() {
		setMargin(new Insets(0, 2, 0, 2));
		return this;
	}

	public EyeButton asRaised() {
		setButtonStyle(TOOLBOX_STYLE);
		return this;
	}

	/** holding the mouse down on the button shows the pull-down below it */
	public void setPulldown(final EyePopupMenu pulldown) {
		// A 500 ms one-shot timer, so a long press opens the menu once.
		final Timer hold = new Timer(500, e -> pulldown.show(this, 0, getHeight()));
		hold.setRepeats(false);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				hold.restart();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Releasing before the delay stops the timer, so a plain click shows no menu.
				hold.stop();
			}
		});
	}
}
