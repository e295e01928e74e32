package eye.util.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/** a small popup with a coloured frame that shows panel next to a component */
public class EyeBalloonTip {

	/** the content; callers may replace what it holds */
	public final JPanel panel = new JPanel(new BorderLayout());
	private Popup popup;
	private Component owner;
	private int x, y;

	public EyeBalloonTip() {
		setColor(Color.gray);
	}

	public void hide() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}

	public void setColor(Color color) {
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color, 2),
				BorderFactory.createEmptyBorder(4, 6, 4, 6)));
	}

	public void setContent(JLabel content) {
		panel.removeAll();
		panel.add(content);
		panel.revalidate();
	}

	public void setFocusable(boolean focusable) {
		panel.setFocusable(focusable);
	}

	/** hides, or shows again where it was last shown */
	public void setVisible(boolean visible) {
		if (!visible)
			hide();
		else if (owner != null)
			show(owner, x, y);
	}

	/** shows the tip with its top left corner at x, y of owner */
	public void show(Component owner, int x, int y) {
		hide();
		this.owner = owner;
		this.x = x;
		this.y = y;
		Point p = new Point(x, y);
		SwingUtilities.convertPointToScreen(p, owner);
		popup = PopupFactory.getSharedInstance().getPopup(owner, panel, p.x, p.y);
		popup.show();
	}

	/** shows text in a frame of the given colour just below owner */
	public void show(String text, JComponent owner, Color color) {
		setContent(new JLabel(text));
		setColor(color);
		show(owner, 0, owner.getHeight());
	}
}
