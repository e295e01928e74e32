/*
 * Builds the menu bar, adding the Debug menu only for debugging accounts and drawing a colored
 * border whenever the connection flavor is set and is not production. doRenderWithData forwards to
 * each EyeMenu once page data arrives, and painting fills the bar with a gradient from
 * ColorService.
 */
package eye.swing.menu;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.swing.ColorService;
import eye.swing.PageView;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JMenuBar;
import javax.swing.border.LineBorder;

public class EqMenuBar extends JMenuBar {

	public EqMenuBar(PageView pageView) {
		if (EqClientAuthService.get().isDebuggingAccount()) {
			add(new DebugMenu(pageView));
		}

		ConnectionService.Flavor flavor = Env.getConnectionService().getFlavor();
		// Border color shows the server: green for localhost, blue for testing, red for any other
		// non-production flavor.
		if (flavor!=null && flavor != ConnectionService.Flavor.prod) {
			Color color;
			switch (Env.getConnectionService().getFlavor()) {
			case localhost:
				color = Color.green;
				break;
			case testing:
				color = Color.blue;
				break;
			default:
				color = Color.red;
				break;
			}
			setBorder(new LineBorder(color, 5));
		}
	}

	public void doRenderWithData() {
		for (int i = 0; i < this.getMenuCount(); i++) {
			if (getMenu(i) instanceof EyeMenu) {
				((EyeMenu) getMenu(i)).doRenderWithData();
			}
		}
	}

	public void kill () {
		this.removeAll();
	};

	public GradientPaint background;
	@Override
	protected void paintComponent(Graphics g) {
		 super.paintComponent(g);
		 // The gradient's height is set from the bar's current height before the fill, so it spans
		 // the whole bar after a resize.
		 ColorService.Page.menuBarUI.setHeight(getHeight());
		 Graphics2D g2d = (Graphics2D)g;
				 g2d.setPaint(ColorService.Page.menuBarUI.gradient);
				 g2d.fillRect(0, 0, getWidth(), getHeight());

	}

}
