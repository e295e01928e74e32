package eye.swing.menu;

import eye.swing.S;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * Popup menu that becomes S.context while shown, so S can close it.
 */
public class EyePopupMenu extends JPopupMenu {

	@Override
	public void show(Component invoker, int x, int y) {
		// Any earlier context menu is reset before this one takes its place.
		S.resetContextMenu();
		S.context = this;
		super.show(invoker, x, y);
	}
}
