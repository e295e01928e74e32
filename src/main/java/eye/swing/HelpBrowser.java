package eye.swing;

import eye.swing.common.graph.FxWebView;

/**
 * Browser showing a help page in a popup.
 */
public class HelpBrowser extends FxWebView {

	public HelpBrowser(String url) {
		load(url);
	}

	public void showPopup() {
		// Width is fixed by Sizes; height comes from the frame with a 0.8 factor.
		showInBalloon(Sizes.HELP_BROWSER_WIDTH, Sizes.getFrameHeight(0.8));
	}
}
