package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.range.NumericRange;

import eye.client.batch.capture.CaptureClientJob;
import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.page.museum.vis.VisualsForTablePage;
import eye.service.ConnectionService;
import eye.swing.EyeDock;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.EyeChart;
import eye.swing.common.graph.TimeChartView;
import eye.swing.menu.EyeWindowMenu;
import eye.swing.menu.TestMessages;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.BacktestView;
import eye.swing.stock.EditorView;
import eye.swing.stock.SaveAsDialog;
import eye.swing.table.EyeTableWidget;
import eye.swing.term.widget.TermView;
import eye.swing.treemap.JTableSlave;
import eye.swing.treemap.ScatterChartSlave;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.InputStreamUtil;
import eye.util.logging.Log;
import eye.util.logging.LogHandler;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Editor pages opened from the stand-in as the Explorer opens them: the first update fills the results, the Results
 * Table built before it shows them, a term edit leaves the page out of date and a switch to Results updates it; the
 * Breakdown follows each backtest; Capture Backtest of a page not backtested leaves Run working; a background backtest
 * launched from a page opens, as they do, off the event thread, with its backtest. A table's search box keeps the rows
 * holding its text; Debug › Test Messages shows its first messages before the third.
 */
class EditorPageStandinTest {
	@BeforeAll
	static void logIn() throws IOException {
		HoldingPageStandinTest.logIn();
		// The navigation service is made ready before any page is loaded through it.
		NavService.get().ready();
	}

	@AfterAll
	static void logOut() throws Exception {
		// Swing objects are killed and disposed on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			Env.get().killPage();
			S.frame.dispose();
		});
		HoldingPageStandinTest.logOut();
	}

	@Test
	void switchToResultsUpdatesAnEditedScreen() throws Exception {
		new PickFilterPage().load(101L);
		PickFilterPage page = null;
		// The loaded page replaces Env's page asynchronously. The loop waits up to 30 s for it and
		// for its first rows.
		for (int i = 0; i < 300 && (page == null || page.tickers.getSource().getRowCount() == 0); i++, Thread.sleep(100))
			if (Env.getPage() instanceof PickFilterPage)
				page = (PickFilterPage) Env.getPage();
		assertTrue(page.tickers.getSource().getRowCount() > 0, "the first update fills the results");
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results Table"));
		JTableSlave table = (JTableSlave) ((EyeDock) S.docker.mgr.getFrame("Results Table")).view;
		// The table widget is built only after the frame is shown.
		for (int i = 0; i < 50 && table.getTableWidget() == null; i++)
			Thread.sleep(100);
		assertNotNull(table.getTableWidget(), "the Results Table shows the tickers");
		// The second child of the first term of the first root: the limit of the screener's first
		// condition.
		ValueTermVodel limit = (ValueTermVodel) page.strategy.getRootTerms().get(0).getChild(0).getChild(1);
		PickFilterPage edited = page;
		SwingUtilities.invokeAndWait(() -> {
			limit.setValue(50.0, true);
			// Moving to Messages means the switch to Results below is a real switch of frame.
			S.docker.showFrame("Messages");
		});
		assertTrue(page.isOutOfDate());
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results"));
		// edited holds the page found by the loop above, which reassigns page.
		for (int i = 0; i < 100 && edited.isOutOfDate(); i++)
			Thread.sleep(100);
		assertFalse(page.isOutOfDate(), "the switch to Results updated the page");
	}

	/** the Results Table, updated twice on a one-day range and then on a wider one, shows its score column again */
	@Test
	void scoreColumnComesBackOnAWiderRange() throws Exception {
		openScreen();
		PickFilterPage page = (PickFilterPage) Env.getPage();
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results Table"));
		JTableSlave table = (JTableSlave) ((EyeDock) S.docker.mgr.getFrame("Results Table")).view;
		for (int i = 0; i < 50 && table.getTableWidget() == null; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {
			// A one-day range, updated twice, must not leave the score column hidden once the
			// range widens.
			page.getRange().setValue(DateUtil.toDate("2024-06-28"), DateUtil.toDate("2024-06-28"));
			table.update();
			table.update();
			page.getRange().setValue(DateUtil.toDate("2024-01-02"), DateUtil.toDate("2024-06-28"));
			table.update();
			assertFalse(table.getTableWidget().getHiddenColumns().contains("score"));
		});
	}

	/** Results Scatter ignoring the top and bottom 10% of a score only the first row has */
	@Test
	void scatterIgnoringOutliersOfASparseScore() throws Exception {
		PickFilterPage page = open(101L);
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results Scatter"));
		ScatterChartSlave scatter = (ScatterChartSlave) ((EyeDock) S.docker.mgr.getFrame("Results Scatter")).view;
		for (int i = 0; i < 50 && scatter.scatterChart == null; i++)
			Thread.sleep(100);
		// threshold is private, so it is set by reflection. 10 means ignoring the top and bottom
		// 10%.
		Field threshold = ScatterChartSlave.class.getDeclaredField("threshold");
		threshold.setAccessible(true);
		threshold.set(scatter, 10);
		SwingUtilities.invokeAndWait(() -> {
			EyeTable table = page.tickers.getSource().getTable();
			// Starting from row 1 leaves only row 0 with a score.
			for (int r = 1; r < table.getRowCount(); r++)
				table.setValueAt(Double.NaN, r, table.findColumn("score"));
			scatter.createScatterChart(false);
		});
		assertNotNull(scatter.scatterChart);
	}

	/** the search box above a table (here the table demo page's, of String and Integer columns) keeps the rows holding its text */
	@Test
	void searchBoxKeepsTheRowsHoldingItsText() throws Exception {
		openScreen();
		// The resource is looked up beside the VisualsForTablePage class.
		EyeTableModel people = new EyeTableModel(ConnectionService.loadTable(InputStreamUtil.loadResource(new VisualsForTablePage(), "YamlTableModel.txt")));
		EyeTableModel closes = new EyeTableModel(ConnectionService.loadTable("!table\nname: closes\ncolumns: [Ticker, Close]\ntypes: [String, Float]\nrows:\n- [AAA, 12.5]\n- [BBB, 7.25]\n"));
		SwingUtilities.invokeAndWait(() -> {
			EyeTableWidget widget = new EyeTableWidget(people, null, null);
			assertEquals(List.of("Ann", "Carla"), search(widget, "fem"));
			assertEquals(List.of("Bob"), search(widget, "41"));
			assertEquals(List.of(), search(widget, "zzz"));
			// An empty search shows every row.
			assertEquals(List.of("Ann", "Bob", "Carla", "Dan"), search(widget, ""));
			// a Float column, which has its own filter, beside a String one
			EyeTableWidget prices = new EyeTableWidget(closes, null, null);
			assertEquals(List.of("AAA"), search(prices, "12.5"));
			assertEquals(List.of("BBB"), search(prices, "bb"));
		});
	}

	/** types text in a table's search box, and gives the first column of the rows shown */
	private static List<Object> search(EyeTableWidget widget, String text) {
		((JTextField) ((Container) widget.header.getComponent(0)).getComponent(0)).setText(text);
		List<Object> rows = new ArrayList<>();
		// The filter must already apply once setText returns, since the rows are read straight
		// after, on the event thread.
		for (int r = 0; r < widget.getBodyTable().getRowCount(); r++)
			rows.add(widget.getRowAsMap(r).get(widget.getSource().getColumnName(0)));
		return rows;
	}

	/** Debug › Test Messages: the first messages show in Messages until, a second later, the third alone */
	@Test
	void testMessagesShowsTheFirstMessagesBeforeTheThird() throws Exception {
		openScreen();
		SwingUtilities.invokeAndWait(TestMessages::test);
		// Runs only after the events that test queued, so the first messages are in place.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(messages().contains("First of two messages"), messages().toString());
		// The third message comes about a second later. The loop waits up to 5 s.
		for (int i = 0; i < 50 && !messages().contains("Third message, should be by itself though"); i++)
			Thread.sleep(100);
		assertEquals(List.of("Third message, should be by itself though"), messages());
	}

	/** the text of each message in Messages */
	private static List<String> messages() {
		List<String> texts = new ArrayList<>();
		for (Component label : S.getAlertPanel().getComponents())
			texts.add(Jsoup.parse(((JLabel) label).getText()).text());
		return texts;
	}

	/** Tools › Formulas on a value being edited: the formula stays the value once the edit ends (before an update or a save) */
	@Test
	void formulaChosenForAnEditedValueStays() throws Exception {
		openScreen();
		PickFilterPage page = (PickFilterPage) Env.getPage();
		ValueTermVodel limit = (ValueTermVodel) page.strategy.getRootTerms().get(0).getChild(0).getChild(1);
		// Record 202 in the navigation refs is the formula expected to be named Earnings_Yield.
		LoadTreeVodel.LoadNode formula = NavService.get().refs.get(202L);
		SwingUtilities.invokeAndWait(() -> {
			// Focus puts the value into editing before the formula is inserted.
			limit.requestFocus();
			((EditorView) S.root).insertFormula(formula, (TermView) limit.getWidget(), false);
		});
		for (int i = 0; i < 100 && !(limit.getValue() instanceof TermVodel); i++)
			Thread.sleep(100);
		// Clearing the editor ends the edit, and the formula must survive that.
		SwingUtilities.invokeAndWait(() -> S.setEditor(null));
		assertEquals("Earnings_Yield", ((TermVodel) limit.getValue()).getName());
	}

	/** New Tab's name when left empty (NamingService.getName) is one no variable uses, time after time */
	@Test
	void newTabNamesAreUnused() throws Exception {
		openScreen();
		SwingUtilities.invokeAndWait(() -> {
			ValueTermVodel tab = new ValueTermVodel();
			tab.setLocal(false);
			tab.setName("plot_" + Env.getNamingService().getName());
			((EditorView) S.root).createVarTab(tab);
			// The name given after the one the tab just took must still pass checkName.
			TermVodel.checkName("plot_" + Env.getNamingService().getName());
		});
	}

	/** New Tab while no dock frame is active (the active one hidden, as after the page comes back in view) adds the tab */
	@Test
	void newTabWithNoActiveFrameIsAdded() throws Exception {
		openScreen();
		PickFilterPage page = (PickFilterPage) Env.getPage();
		int roots = page.strategy.getRootTerms().size();
		SwingUtilities.invokeAndWait(() -> {
			// Hiding the active frame and clearing current leaves no dock frame active.
			S.docker.mgr.hideFrame(S.docker.mgr.getActiveFrameKey());
			S.docker.current = null;
			ValueTermVodel tab = new ValueTermVodel();
			tab.setLocal(false);
			tab.setName("plot_untabbed");
			((EditorView) S.root).createVarTab(tab);
		});
		assertEquals(roots + 1, page.strategy.getRootTerms().size());
	}

	/** opens screen 101 and waits for its terms to be drawn */
	private static void openScreen() throws Exception {
		// The page is read first, so a screener 101 left by an earlier test does not end the wait.
		Object before = Env.getPage();
		new PickFilterPage().load(101L);
		// Waits up to 30 s for a new screener whose first term has a widget.
		for (int i = 0; i < 300 && (Env.getPage() == before || !(Env.getPage() instanceof PickFilterPage)
				|| ((PickFilterPage) Env.getPage()).strategy.getRootTerms().isEmpty()
				|| ((PickFilterPage) Env.getPage()).strategy.getRootTerms().get(0).getChild(0).getWidget() == null); i++)
			Thread.sleep(100);
	}

	@Test
	void aLaunchedBackgroundBacktestOpensOffTheEventThreadWithItsBacktest() throws Exception {
		new PickFilterPage().load(101L);
		for (int i = 0; i < 300 && !(S.root instanceof PickFilterView); i++)
			Thread.sleep(100);
		EyeRecord request = new EyeRecord();
		request.setLabel("Launched");
		// Cleared right after addTask, so the test relies on the delay being read when the task is
		// added.
		System.setProperty("standin.backgroundSeconds", "0");
		ClientBacktestService.get().addTask(request);
		System.clearProperty("standin.backgroundSeconds");
		// Row 0 is taken to be the task just added.
		for (int i = 0; i < 100 && !ClientBacktestService.get().getTableForBacktestList().getValueAt(0, 0).equals("ready"); i++)
			Thread.sleep(100);
		List<String> waits = new CopyOnWriteArrayList<>();
		// Collects any log message saying something waited on the event thread.
		LogHandler onEventThread = (level, message, category, thrown) -> {
			if (message != null && message.contains("waiting on event thread"))
				waits.add(message);
		};
		Log.impl.addLogHandler(onEventThread);
		try {
			ClientBacktestService.get().requestLaunch("Launched");
			for (int i = 0; i < 100 && !(S.root instanceof PickFilterView && Env.getPage() != null && "Launched".equals(Env.getPage().getLabel())
					&& ((PickFilterView<?>) S.root).backtest != null && ((PickFilterView<?>) S.root).backtest.isPresent()); i++)
				Thread.sleep(100);
			assertTrue(((PickFilterView<?>) S.root).backtest.isPresent(), "the Backtest, Breakdown and Positions tabs are there");
		} finally {
			// Removed in finally so the handler does not outlive the test.
			Log.impl.removeLogHandler(onEventThread);
		}
		assertEquals(List.of(), waits, "the page starts off the event thread, as the Explorer's");
	}

	/** File › Save as, Cancel, then an edit and File › Save: the save is sent */
	@Test
	void saveAfterACancelledSaveAsSaves() throws Exception {
		PickFilterPage page = open(101L);
		// invokeLater keeps the test thread free to find and close the dialog this opens.
		SwingUtilities.invokeLater(() -> ((EditorView<?>) S.root).savePageAs());
		SaveAsDialog dialog = SchoolStandinTest.find(SaveAsDialog.class, d -> true);
		// Restored to true in finally, whatever the save does.
		HasAccountDataService.SAVE_RECORD = false;
		try {
			SwingUtilities.invokeAndWait(() -> {
				dialog.cancelButton.doClick();
				page.summary.description.setValue("saved after a cancelled save as", true);
				((EditorView<?>) S.root).savePage();
			});
			String saved = null;
			for (int i = 0; i < 100 && !"saved after a cancelled save as".equals(saved); i++, Thread.sleep(100))
				saved = ConnectionService.get().get("PickFilterControl/load", new HashMap<>(Map.of("id", "101"))).getDescription();
			assertEquals("saved after a cancelled save as", saved);
		} finally {
			HasAccountDataService.SAVE_RECORD = true;
		}
	}

	@Test
	void stockPickRunsItsFirstUpdate() throws Exception {
		StockPickPage page = new StockPickPage();
		page.load(801L);
		for (int i = 0; i < 300 && !(Env.getPage() instanceof StockPickPage && ((StockPickPage) Env.getPage()).tickers.getSource().getRowCount() > 0); i++)
			Thread.sleep(100);
		assertTrue(((StockPickPage) Env.getPage()).tickers.getSource().getRowCount() > 0, "the picks come with the first update");
	}

	@Test
	void breakdownFollowsEachBacktest() throws Exception {
		PickFilterPage page = open(101L);
		backtest(page, "2020-01-02", "2022-12-30");
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Breakdown"));
		// 2020-01-02 to 2022-12-30 spans 36 months. 2015-06-01 to 2018-06-29 spans June to June,
		// 37 months.
		assertEquals(36, months(page), "a bar a month");
		backtest(page, "2015-06-01", "2018-06-29");
		assertEquals(37, months(page), "the bars of the second backtest");
	}

	@Test
	void captureOfAPageNotBacktestedLeavesRunWorking() throws Exception {
		PickFilterPage page = open(103L);
		// A capture of a page that has never been backtested.
		SwingUtilities.invokeAndWait(() -> new CaptureClientJob().debug());
		assertNull(S.docker.mgr.getFrame("Backtest"), "no empty backtest docks");
		backtest(page, "2023-01-03", "2024-06-28");
		assertEquals(DateUtil.toDate("2024-06-28"), page.backtest.chart.getSource().getLastDate());
	}

	/** Backtest › the range's "to" › a mistyped From and Set: the popup stays open and Messages says why */
	@Test
	void mistypedDateInTheBacktestRangeIsReported() throws Exception {
		open(101L);
		SchoolStandinTest.click("Backtest");
		SchoolStandinTest.click("to");
		AbstractButton set = SchoolStandinTest.find(AbstractButton.class, b -> "Set".equals(b.getText()));
		// The From field is the first text field beside Set.
		JTextField from = (JTextField) Arrays.stream(set.getParent().getComponents()).filter(JTextField.class::isInstance).findFirst().get();
		SwingUtilities.invokeAndWait(() -> {
			from.setText("2020-01-01");
			set.doClick();
		});
		// find fails with an AssertionError if no such label turns up.
		SchoolStandinTest.find(JLabel.class, l -> String.valueOf(l.getText()).contains("2020-01-01 is not a date like 1-31-2020"));
		assertTrue(from.isShowing(), "the popup stays open");
		SchoolStandinTest.click("Cancel");
	}

	/** Window › Reset view on a screener: the updates its tab switches queue skip the view its reload cleared */
	@Test
	void resetViewReloadsAScreenerWithoutErrors() throws Exception {
		new LoggedInScreen().load(101L);
		// null means any screener with results will do.
		awaitScreen(null);
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// (an Env.clear within NavService's first seconds also logs its backtestData task cancelled twice,
		// and the remote log of that, sent while the reload has no page, notes the missing page at INFO)
		LogHandler onError = (level, message, category, thrown) -> {
			if (thrown instanceof NullPointerException && level.intValue() > Level.INFO.intValue())
				errors.add(thrown);
		};
		Log.impl.addLogHandler(onError);
		try {
			clickInWindowMenu("Reset view");
		} finally {
			Log.impl.removeLogHandler(onError);
		}
		assertEquals(List.of(), errors);
	}

	/** Home, gone back to after Reset view of a screener opened from it has cleared the services, works with new ones */
	@Test
	void homeComesBackWorkingAfterAReloadClearedTheServices() throws Exception {
		new HoldingPageStandinTest.LoggedInHome().run();
		LoggedInScreen screen = new LoggedInScreen();
		screen.setRecordId(101L);
		// Navigation runs on the event thread, queued from the test thread.
		SwingUtilities.invokeLater(() -> NavService.get().goForward(screen));
		awaitScreen(null);
		clickInWindowMenu("Reset view");
		SwingUtilities.invokeAndWait(() -> NavService.get().goBack());
		for (int i = 0; i < 300 && !(Env.getPage() instanceof HoldingPage); i++)
			Thread.sleep(100);
		assertNotNull(ClientBacktestService.get().getTableForBacktestList(), "its Background Backtests");
	}

	/**
	 * Window › Font + twice on a screener: each step adds 0.25 to the scale the client keeps, the headings' sizes, h1's
	 * too, follow it, and an edited screener asks once before its step (Font reset after)
	 */
	@Test
	void fontPlusStepsFromTheCurrentScale() throws Exception {
		new LoggedInScreen().load(101L);
		awaitScreen(null);
		// The scale before the steps. Two steps of 0.25 must add 0.5 to it.
		float scale = Sizes.scale(1f);
		PickFilterPage page = (PickFilterPage) Env.getPage();
		SwingUtilities.invokeAndWait(() -> ((ValueTermVodel) page.strategy.getRootTerms().get(0).getChild(0).getChild(1)).setValue(50.0, true));
		assertTrue(page.isDirty());
		List<String> asked = new CopyOnWriteArrayList<>();
		// Clicks Yes on every dialog that asks. The loop ends when find gives up or the thread is
		// interrupted.
		Thread answer = new Thread(() -> {
			try {
				while (true) {
					AbstractButton yes = SchoolStandinTest.find(AbstractButton.class, b -> "Yes".equals(b.getText()));
					asked.add(((JDialog) SwingUtilities.getWindowAncestor(yes)).getTitle());
					// The click ends before the next search, so one dialog is never counted twice.
					SwingUtilities.invokeAndWait(yes::doClick);
				}
			} catch (AssertionError | InterruptedException | InvocationTargetException e) {
				// none asked for 40 s, or the test is over
			}
		});
		answer.start();
		try {
			clickInWindowMenu("Font +");
			clickInWindowMenu("Font +");
			assertEquals(scale + .5f, SwingRenderingService.get().getSystemFloat("user-scale"));
			assertEquals(List.of("Unsaved changes"), asked);
			String table = Sizes.getTableHTMLHeader(100);
			// Two style sheets: the scaled CSS, and the block between the table header's style
			// tags. The 7 skips "<style>".
			for (String css : List.of(Sizes.getScaledHTMLCSS(), table.substring(table.indexOf("<style>") + 7, table.indexOf("</style>")))) {
				StyleSheet sheet = new StyleSheet();
				sheet.addRule(css);
				assertNotNull(sheet.getRule("h1").getAttribute(CSS.Attribute.FONT_SIZE), css);
			}
		} finally {
			// The answering thread is stopped first, and the scale is reset so later tests start
			// from it.
			answer.interrupt();
			clickInWindowMenu("Font reset");
		}
	}

	/** clicks the item of the Window menu, then waits for the screener its reload shows */
	private static void clickInWindowMenu(String text) throws Exception {
		// The view before the click, so the wait is for the one its reload brings.
		Object before = S.root;
		SwingUtilities.invokeAndWait(() -> {
			// Clicks every item of the Window menu whose text matches.
			for (Component menu : S.frame.getJMenuBar().getComponents())
				if (menu instanceof EyeWindowMenu)
					for (Component item : ((EyeWindowMenu) menu).getMenuComponents())
						if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText()))
							((JMenuItem) item).doClick();
		});
		awaitScreen(before);
	}

	/** the view of the screener shown in place of before, once its first update has come */
	private static Object awaitScreen(Object before) throws InterruptedException {
		// S.root read once a try: a page's kill clears it between reads
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			PageView<?> root = S.root;
			// A dead view, or one without rows yet, is not the reloaded screener.
			if (root != before && root instanceof PickFilterView && !root.isDead()
					&& ((PickFilterPage) root.vodel).tickers.getSource().getRowCount() > 0)
				break;
		}
		// After 300 tries, about 30 s, this returns whatever S.root is at that moment.
		return S.root;
	}

	/** a screener that logs in as the first page did, again once a reload has cleared the services and the log-in */
	public static class LoggedInScreen extends PickFilterPage {
		@Override
		protected void conf(Env env, Mode mode) {
			super.conf(env, mode);
			env.getService(EqClientAuthService.class).setUserName("demo");
			env.getService(EqClientAuthService.class).setPassword("demo-pass");
		}
	}

	/** the screener opened as the Explorer opens it, once its first update has come */
	private static PickFilterPage open(long id) throws Exception {
		new PickFilterPage().load(id);
		// Matches the record id as well, so an earlier screener's page does not end the wait.
		for (int i = 0; i < 300 && !(Env.getPage() instanceof PickFilterPage && Env.getPage().getRecordId() == id
				&& ((PickFilterPage) Env.getPage()).tickers.getSource().getRowCount() > 0); i++)
			Thread.sleep(100);
		return (PickFilterPage) Env.getPage();
	}

	/** a backtest over the range chosen, as Backtest › Run starts it, once its chart has come */
	private static void backtest(PickFilterPage page, String begin, String end) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			page.backtest.dialogRange.setValue(DateUtil.toDate(begin), DateUtil.toDate(end), false);
			page.backtest.chart.range.replaceDataRange(page.backtest.dialogRange);
			((BacktestView) SwingRenderingService.get().ensureWidget(page.backtest)).callBacktest();
		});
		// The backtest has come once the chart starts on the requested first date. Waits up to 30
		// s.
		for (int i = 0; i < 300 && !DateUtil.toDate(begin).equals(page.backtest.chart.getSource().getFirstDate()); i++)
			Thread.sleep(100);
		// Lets the events queued by the new chart run before the bars are read.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** the bars the Breakdown shows */
	private static int months(PickFilterPage page) {
		EyeChart bars = (EyeChart) ((TimeChartView) page.backtest.chart.getWidget()).breakdownSlave.configureForScreenshot();
		// The upper end of the x range is the number of bars.
		return ((NumericRange) bars.getXAxis().getRange()).upper().intValue();
	}
}
