package eye.swing.term;

import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.term.widget.TermButton;
import eye.vodel.term.RootTermVodel;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

/**
 * Shows root terms as tabs of the editor.
 */
public final class AbstractRootOpJ {
	private AbstractRootOpJ() {
	}

	/**
	 * Renders root into a centre tab keyed by its label (no icon), replacing any tab of that key; the tab
	 * focuses the root's first term button.
	 */
	public static void renderRoot(RootTermVodel root) {
		String key = root.getLabel();
		// The old tab of the same label is destroyed first, so rendering again replaces it instead
		// of adding a second one.
		S.docker.destroy(key);
		JComponent view = SwingRenderingService.get().renderVodel(root);
		EyeDock dock = S.docker.center(key, null, view);
		// The first button is looked up when focus is asked for, so it is found in the current
		// component tree.
		dock.defaultFocus = () -> firstButton(view);
	}

	/**
	 * Depth first, in component order. Returns null when the container holds no TermButton.
	 */
	private static TermButton firstButton(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof TermButton) {
				return (TermButton) component;
			}
			if (component instanceof Container) {
				TermButton button = firstButton((Container) component);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
