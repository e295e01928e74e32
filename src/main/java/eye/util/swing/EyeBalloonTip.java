package eye.util.swing;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * a small popup with a coloured frame that shows panel next to a component, within the screen; it
 * hides on Escape or a press elsewhere in its owner's window, and when its owner stops showing
 */
public class EyeBalloonTip {

	/** the content; callers may replace what it holds */
	public final JPanel panel = new JPanel(new BorderLayout());
	private Popup popup;
	private Component owner;
	private int x, y;
	private final AWTEventListener closer = event -> {
		Component c = (Component) event.getSource();
		// Escape anywhere, or a press outside panel, hides the tip only when the event comes from
		// the owner's window; a Window source is compared as itself. Events in other windows leave
		// the tip up.
		if ((event.getID() == KeyEvent.KEY_PRESSED && ((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE
				|| event.getID() == MouseEvent.MOUSE_PRESSED && !SwingUtilities.isDescendingFrom(c, panel))
				&& SwingUtilities.getWindowAncestor(owner) == (c instanceof Window ? c : SwingUtilities.getWindowAncestor(c)))
			hide();
	};
	private final HierarchyListener ownerHidden = event -> {
		// Reacts only to a showing change that leaves the owner not showing.
		if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !owner.isShowing())
			hide();
	};

	public EyeBalloonTip() {
		setColor(Color.gray);
		// within its window the popup lies on an AWT panel, which keeps the presses none of its parts listens for
		panel.addMouseListener(new MouseAdapter() {
		});
	}

	public void hide() {
		if (popup != null) {
			popup.hide();
			popup = null;
			Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
			// owner, x and y are kept after hiding so setVisible(true) can show the tip in the
			// same place.
			owner.removeHierarchyListener(ownerHidden);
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
		// Hiding first takes down an earlier popup and its listeners, so they are never registered
		// twice.
		hide();
		this.owner = owner;
		this.x = x;
		this.y = y;
		Point p = new Point(x, y);
		SwingUtilities.convertPointToScreen(p, owner);
		Rectangle screen = owner.getGraphicsConfiguration().getBounds();
		Dimension size = panel.getPreferredSize();
		// Keeps the tip on the owner's screen: on a screen 1920 wide starting at 0, a tip 300 wide
		// asked at 1800 moves to 1620. A tip wider than the screen starts at the screen's left
		// edge.
		p.x = Math.max(screen.x, Math.min(p.x, screen.x + screen.width - size.width));
		p.y = Math.max(screen.y, Math.min(p.y, screen.y + screen.height - size.height));
		popup = PopupFactory.getSharedInstance().getPopup(owner, panel, p.x, p.y);
		popup.show();
		Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		owner.addHierarchyListener(ownerHidden);
	}

	/** shows text in a frame of the given colour just below owner */
	public void show(String text, JComponent owner, Color color) {
		setContent(new JLabel(text));
		setColor(color);
		// y is the owner's height, so the top of the tip lies on the owner's bottom edge.
		show(owner, 0, owner.getHeight());
	}
}
