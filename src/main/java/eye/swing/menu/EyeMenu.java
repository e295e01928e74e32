package eye.swing.menu;

import java.awt.Component;

import javax.swing.JMenu;

/**
 * Menu of the menu bar; doRenderWithData is called once the page's data has arrived.
 */
public class EyeMenu extends JMenu {

	public EyeMenu(String title) {
		super(title);
	}

	/** hook for items that need the page's data; passes the call on to sub-menus */
	public void doRenderWithData() {
		// Only direct EyeMenu children are reached; an EyeMenu inside a plain JMenu gets no call.
		for (Component c : getMenuComponents())
			if (c instanceof EyeMenu)
				((EyeMenu) c).doRenderWithData();
	}
}
