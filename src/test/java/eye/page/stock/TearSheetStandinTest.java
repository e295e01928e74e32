package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.service.stock.report.TickerSummaryStory;
import eye.swing.pick.PickMapView;
import eye.transfer.EyeTable;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** a screener's row popup on the stand-in, logged in as demo, shows the account's tear sheet, Synopsis */
class TearSheetStandinTest {
	/** logged in as demo; downloads and the wiki from the stand-in */
	@BeforeAll
	static void logIn() throws Exception {
		HoldingPageStandinTest.logIn();
	}

	@AfterAll
	static void logOut() {
		HoldingPageStandinTest.logOut();
	}

	@Test
	void rowPopupFillsTheMacroFromTheTickersRow() throws Exception {
		// Clears the Env so that the page built below becomes the current page, not one left
		// behind by another test.
		Env.clear();
		PickFilterPage page = new PickFilterPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				// The credentials are set inside conf after the superclass has configured the auth
				// service, so the account fetch further down runs as demo.
				env.getService(EqClientAuthService.class).setUserName("demo");
				env.getService(EqClientAuthService.class).setPassword("demo-pass");
			}
		};
		Env.setPage(page);
		page.createVodel();
		page.setRecordId(101L);
		HasAccountDataService.get().ready();
		page.loadTearSheet();
		// A single ticker row: the id and a score of 1.0 typed as Percent. The popup's macro fills
		// its fields from this row.
		EyeTable table = new EyeTable();
		table.addColumns("TickerId:String, score:Percent");
		table.addRow("s-MSFT-3C", 1.0);
		page.tickers.setTable(table);
		PickMapView view = new PickMapView();
		// The view is wired straight to the page's ticker vodel, so setValue on row 0 opens the
		// popup for that row.
		view.vodel = (PickMapVodel) page.tickers;
		view.setValue(page.tickers.getSource(), 0);
		String text = "";
		// The popup text fills in asynchronously. The loop polls every 100 ms, for at most 100
		// tries (about 10 s), until the text contains Synopsis. If it never does, the assertions
		// below fail and print the last text seen.
		for (int i = 0; i < 100 && !text.contains("Synopsis"); i++, Thread.sleep(100))
			text = ((JLabel) view.popup.panel.getComponent(0)).getText();
		// detail_Company and Close! from the row; no backtest yet, so no trade
		assertTrue(text.contains("<b>Microsoft Corp</b> ( Technology , Software )"), text);
		// (?s) lets .* run across the line breaks in the HTML, so the Close line may sit anywhere
		// in the text.
		assertTrue(text.matches("(?s).*Close: [0-9.,]+ <br>.*"), text);
		assertTrue(text.contains("bought missing Start_Date"), text);
		// the trade summary reads the backtest's range from the page's Env
		assertEquals(page.backtest.chart.range.getEndDate().getTime(), new TickerSummaryStory(null).getBacktestEnd());
	}

	@Test
	void rowPopupOpensWithinTheScreenAndClosesOnAPressElsewhereButNotOnItselfOrWhenItsTableHides() throws Exception {
		PickMapView view = new PickMapView();
		// All Swing work runs on the event thread, and the frame is disposed at the end so no
		// window is left open.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			JTable table = new JTable(3, 2);
			frame.add(table);
			Rectangle screen = frame.getGraphicsConfiguration().getBounds();
			// The frame sits 80 pixels above the bottom of its screen. A 30-line popup shown below
			// the table would therefore run past the screen unless the popup moves itself back
			// within the bounds checked next.
			frame.setBounds(screen.x, screen.y + screen.height - 80, 300, 80);
			frame.setVisible(true);
			view.popup.setContent(new JLabel("<HTML>" + "Close: 1<br>".repeat(30)));
			view.popup.show(table, 10, table.getHeight());
			assertTrue(view.popup.panel.getLocationOnScreen().y + view.popup.panel.getHeight() <= screen.getMaxY());
			// The press goes to the frame's root pane, outside the popup, and that must close it.
			frame.getRootPane().dispatchEvent(new MouseEvent(frame.getRootPane(), MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
			assertFalse(view.popup.panel.isShowing(), "a press elsewhere closes it");
			view.popup.setContent(new JLabel("Close: 1"));
			view.popup.show(table, 10, 10);
			// a press on it comes to its heavy-weight container, which hands it on to its light-weight parts
			Component heavyWeight = view.popup.panel;
			// Climbs to the first ancestor that is not lightweight, the container that actually
			// receives the window's mouse events.
			while (heavyWeight.isLightweight())
				heavyWeight = heavyWeight.getParent();
			// Converts point (5,5) of the panel into the heavy-weight's coordinates, so the press
			// lands on the popup itself.
			Point inside = SwingUtilities.convertPoint(view.popup.panel, 5, 5, heavyWeight);
			heavyWeight.dispatchEvent(new MouseEvent(heavyWeight, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, inside.x, inside.y, 1, false, MouseEvent.BUTTON1));
			assertTrue(view.popup.panel.isShowing(), "a press on it, within the window, keeps it");
			// Hiding the table the popup was shown from must close the popup as well.
			table.setVisible(false);
			assertFalse(view.popup.panel.isShowing(), "it closes with its table");
			frame.dispose();
		});
	}
}
