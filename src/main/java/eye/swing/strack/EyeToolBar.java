package eye.swing.strack;

import javax.swing.Box;
import javax.swing.JToolBar;

/**
 * Page tool bar; split() pushes the components added after it to the far end.
 */
public class EyeToolBar extends JToolBar {

	public EyeToolBar() {
		// The tool bar stays in the page and cannot be dragged off.
		setFloatable(false);
	}

	public void split() {
		// The glue takes up all spare width, so the components added later sit at the far end.
		add(Box.createHorizontalGlue());
	}
}
