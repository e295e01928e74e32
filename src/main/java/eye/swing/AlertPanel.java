package eye.swing;

import eye.swing.widget.MigPanel;

import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.CC;

/**
 * The messages shown to the user, newest first, in the "Messages" dock of the current docker.
 */
public class AlertPanel extends MigPanel {
	private static final String KEY = "Messages";

	public static void hideMessage() {
		S.getAlertPanel().hideAlert();
	}

	public void addAlert(Throwable e) {
		if (e == null)
			return;
		// An exception without a message shows its toString, which starts with the class name.
		String msg = e.getMessage() == null ? e.toString() : e.getMessage();
		// A message already starting with "<" is taken as html and is not wrapped to the message
		// width.
		JLabel label = new JLabel(msg.startsWith("<") ? msg : Sizes.wrapInHtml(Sizes.MESSAGE_WIDTH, msg));
		label.setOpaque(true);
		label.setBackground(ColorService.alertBackground);
		label.setBorder(new LineBorder(ColorService.alertBorder));
		// Index 0 puts the newest alert at the top.
		add(label, new CC().growX().wrap(), 0);
		refresh();
		// Without a docker the alert is only added to the panel; restore docks it later.
		if (S.docker != null)
			S.docker.showFrame(KEY);
	}

	public void hideAlert() {
		removeAll();
		refresh();
	}

	/** puts this panel in the docker's message dock, creating the dock the first time */
	public void restore(Docker docker) {
		if (docker.alertFrame == null) {
			docker.alertFrame = docker.south(KEY, null, this);
			// messages are not part of a published page
			docker.alertFrame.includedInExport = false;
		} else if (EyeDock.getDockFor(this) != docker.alertFrame)
			docker.alertFrame.setContentPane(this);
	}
}
