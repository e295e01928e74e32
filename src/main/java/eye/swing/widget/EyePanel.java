package eye.swing.widget;

import eye.service.ServiceEnv;
import eye.util.swing.EyeTitledBorder;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base panel of the client. The Object argument of the constructors is either a LayoutManager or
 * a String title shown as a titled border.
 */
public class EyePanel extends JPanel {

	public EyePanel() {
	}

	public EyePanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Any argument that is not a LayoutManager is cast to String, so another type throws
	 * ClassCastException. A null takes the titled-border branch.
	 */
	public EyePanel(JComponent content, Object layoutOrTitle) {
		if (layoutOrTitle instanceof LayoutManager) {
			setLayout((LayoutManager) layoutOrTitle);
			add(content);
		} else {
			setLayout(new BorderLayout());
			setBorder(new EyeTitledBorder((String) layoutOrTitle));
			add(content, BorderLayout.CENTER);
		}
	}

	/**
	 * revalidate redoes the layout after children change, and repaint redraws the result.
	 */
	public void refresh() {
		revalidate();
		repaint();
	}

	public void report(String msg) {
		ServiceEnv.report(msg);
	}
}
