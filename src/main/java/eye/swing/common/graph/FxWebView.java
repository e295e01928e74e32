package eye.swing.common.graph;

import com.jidesoft.popup.JidePopup;

import eye.service.ServiceEnv;
import eye.swing.EyeFxPanel;
import eye.swing.S;
import eye.util.swing.BrowserUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * A JavaFX WebView in the panel; the html or url is loaded on the FX thread once the view exists.
 * A link clicked in the page goes to BrowserUtil.clickOnLink instead of loading in the view.
 */
public class FxWebView extends EyeFxPanel {
	protected WebView web;

	public void setHtml(final String html) {
		// run puts the load on the FX thread; web is set there in display.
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
		// Centred on the frame and clamped at 0, so a popup wider than the frame starts at its
		// left edge. Example: frame 800 wide, width 600 gives x 100.
		popup.showPopup(Math.max(0, (S.frame.getWidth() - width) / 2),
				Math.max(0, (S.frame.getHeight() - height) / 2), S.frame);
	}

	@Override
	protected void display() {
		web = new WebView();
		// Links are hooked after every successful load, since each new document has new anchor
		// elements.
		web.getEngine().getLoadWorker().stateProperty().addListener((o, was, state) -> {
			// A load can succeed without a document; then no links are hooked.
			if (state == Worker.State.SUCCEEDED && web.getEngine().getDocument() != null) {
				NodeList links = web.getEngine().getDocument().getElementsByTagName("a");
				for (int i = 0; i < links.getLength(); i++)
					((EventTarget) links.item(i)).addEventListener("click", this::clickOnLink, false);
			}
		});
		add(web);
	}

	protected void load(final String url) {
		run(() -> web.getEngine().load(url));
	}

	/** the link's own href, as written in the page, goes to BrowserUtil on the event thread */
	private void clickOnLink(Event event) {
		String href = ((Element) event.getCurrentTarget()).getAttribute("href");
		// Empty hrefs and in-page anchors are left to the view's own handling.
		if (href == null || href.isEmpty() || href.startsWith("#"))
			return;
		// Stops the view from following the link itself.
		event.preventDefault();
		// Handed to the Swing event thread, since this listener runs on the FX thread; errors are
		// reported, not thrown back into the FX thread.
		SwingUtilities.invokeLater(() -> {
			try {
				BrowserUtil.clickOnLink(href);
			} catch (Throwable t) {
				ServiceEnv.report(t);
			}
		});
	}
}
