package eye.swing.widget;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A row of crumbs: links joined by "&gt;", ending with the page title.
 */
public class BreadCrumbTrail extends MigPanel {
	private AbstractButton last;

	public BreadCrumbTrail() {
		super(layoutLC().insets("0"));
	}

	public void append(String title, String hint, Runnable onClick) {
		crumb(onClick, title, hint, null);
	}

	/** a bar between the navigation buttons and the crumbs */
	public void emitBar() {
		add(new JLabel("|"));
	}

	/**
	 * Renames only the most recent crumb. Before any crumb it does nothing.
	 */
	public void replaceLast(String title) {
		if (last != null)
			last.setText(title);
	}

	public void setTitle(ImageIcon icon, String title, Runnable onClick) {
		crumb(onClick, title, null, icon);
	}

	/**
	 * The ">" goes before every crumb but the first, so separators sit only between crumbs. A bar
	 * from emitBar does not count as a crumb, so a crumb right after it still gets a ">".
	 */
	private void crumb(Runnable onClick, String title, String hint, ImageIcon icon) {
		if (last != null)
			add(new JLabel(">"));
		last = new LinkButton(title, onClick);
		last.setToolTipText(hint);
		last.setIcon(icon);
		add(last);
	}
}
