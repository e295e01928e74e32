package eye.swing.common.graph;

import com.jidesoft.popup.JidePopup;

import eye.swing.EyeFxPanel;
import eye.swing.S;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javafx.scene.web.WebView;

/**
 * A JavaFX WebView in the panel; the html or url is loaded on the FX thread once the view exists.
 */
public class FxWebView extends EyeFxPanel {
	protected WebView web;

	public void setHtml(final String html) {
		run(() -> web.getEngine().loadContent(html));
	}

	/** shows this view in a popup of the given size, centred on the main frame */
	public void showInBalloon(int width, int height) {
		JidePopup popup = new JidePopup();
		popup.setResizable(true);
		popup.setMovable(true);
		popup.getContentPane().setLayout(new BorderLayout());
		popup.getContentPane().add(this);
		popup.setPreferredSize(new Dimension(width, height));
		popup.showPopup(Math.max(0, (S.frame.getWidth() - width) / 2),
				Math.max(0, (S.frame.getHeight() - height) / 2), S.frame);
	}

	@Override
	protected void display() {
		web = new WebView();
		add(web);
	}

	protected void load(final String url) {
		run(() -> web.getEngine().load(url));
	}
}
