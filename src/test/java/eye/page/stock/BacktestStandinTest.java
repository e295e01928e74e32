/*
 * Runs screener backtests logged in as demo on a PickFilterPage for record 101, calling
 * HasAccountDataService directly. request sets the dialog range and copies it into the chart's
 * range before building the request, so each test's request carries its own dates. The page's
 * MockRenderingService runs beforeRendering, when set, just before each runnable passed to the
 * rendering thread; this lets a test cancel a backtest after its reply arrives but before it is
 * shown. The background test shortens the server's wait through the standin.backgroundSeconds
 * property and follows the task's status in the background list until the task is ready and is
 * launched into a new page.
 */
package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.swing.S;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;
import eye.vodel.service.MockRenderingService;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** a screener's backtests on the stand-in, logged in as demo: on the range chosen, and in the background */
class BacktestStandinTest {
	static PickFilterPage page;
	/** what the user does while a result waits for the rendering thread */
	static Runnable beforeRendering;

	@BeforeAll
	static void logIn() throws Exception {
		HoldingPageStandinTest.logIn();
		Env.clear();
		page = new PickFilterPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.getService(EqClientAuthService.class).setUserName("demo");
				env.getService(EqClientAuthService.class).setPassword("demo-pass");
				env.setRenderingService(new MockRenderingService() {
					@Override
					public void runOnRenderingThread(Runnable r, boolean doLater) {
						// The hook runs on the calling thread before the runnable is handed on, so
						// a cancel lands before the result is applied.
						if (beforeRendering != null)
							beforeRendering.run();
						super.runOnRenderingThread(r, doLater);
					}
				});
			}
		};
		Env.setPage(page);
		page.createVodel();
		page.setRecordId(101L);
		HasAccountDataService.get().ready();
	}

	@AfterAll
	static void logOut() {
		// Cleared so later tests get the server's default wait.
		System.clearProperty("standin.backgroundSeconds");
		// the launched screener was drawn (S.root), which a later page's start would reload
		S.root = null;
		HoldingPageStandinTest.logOut();
	}

	/** the request the page sends, with the range chosen as BacktestDialog.run copies it into the chart */
	private static EyeRecord request(String begin, String end) {
		page.backtest.dialogRange.setValue(DateUtil.toDate(begin), DateUtil.toDate(end), false);
		// The chart's range takes the dialog's range here, so the request built next uses the
		// dates just set.
		page.backtest.chart.range.replaceDataRange(page.backtest.dialogRange);
		return HasAccountDataService.get().createBacktestUpdateRecord();
	}

	@Test
	void backtestOnTheChosenRangeFillsTheChart() {
		HasAccountDataService service = HasAccountDataService.get();
		EyeRecord reply = service.requestBacktest(request("2019-03-01", "2020-06-30"));
		// validate runs before populateFields, so a reply it refuses never reaches the chart.
		page.backtest.validate(reply);
		service.populateFields(reply);
		EyeTable graph = page.backtest.chart.getSource().getTable();
		assertEquals(DateUtil.toDate("2019-03-01"), graph.getDate(0, 0));
		assertEquals(DateUtil.toDate("2020-06-30"), graph.getDate(graph.getRowCount() - 1, 0));
		// The strategy column starts at 0.0 on the first date.
		assertEquals(0.0, graph.getDouble(0, 1));
		assertTrue(page.isBacktested());
		assertNotNull(page.backtest.map.getRange("Trading_Days"), "the Backtest Scatter's axis: the days each trade was held");
	}

	@Test
	void backtestCancelledBeforeItsResultIsShownLeavesTheChart() {
		HasAccountDataService service = HasAccountDataService.get();
		request("2016-03-01", "2016-06-30");
		// Set only for this call and reset in finally, so later rendering runs without the cancel.
		beforeRendering = service::cancelBacktest;
		try {
			service.backtest(new CompletableFuture<Void>());
		} finally {
			beforeRendering = null;
		}
		// The chart must not start at the date requested here, which shows the cancelled result
		// was not applied.
		assertNotEquals(DateUtil.toDate("2016-03-01"), page.backtest.chart.getSource().getFirstDate());
	}

	@Test
	void backgroundTaskWaitsThenLaunchesTheScreenerWithItsResult() throws Exception {
		System.setProperty("standin.backgroundSeconds", "1");
		EyeRecord request = request("2018-01-02", "2018-12-31");
		request.setLabel("Tests background");
		ClientBacktestService.get().addTask(request);
		// Straight after addTask the one-second wait has not passed, so the task still reads
		// waiting.
		assertEquals("waiting", status("Tests background"));
		for (int i = 0; i < 100 && !"ready".equals(status("Tests background")); i++)
			Thread.sleep(100);
		assertEquals("ready", status("Tests background"));

		ClientBacktestService.get().requestLaunch("Tests background");
		// The launch swaps the page asynchronously, so the test waits until Env.getPage no longer
		// returns the original page.
		for (int i = 0; i < 100 && Env.getPage() == page; i++)
			Thread.sleep(100);
		PickFilterPage launched = (PickFilterPage) Env.getPage();
		assertEquals("Tests background", launched.getLabel());
		// backtest can still be null while the launched page is being built, hence the null check
		// before isBacktested.
		for (int i = 0; i < 100 && (launched.backtest == null || !launched.isBacktested()); i++)
			Thread.sleep(100);
		Date first = launched.backtest.chart.getSource().getTable().getDate(0, 0);
		assertEquals(DateUtil.toDate("2018-01-02"), first);
		HoldingPageStandinTest.awaitDrawn(launched);
	}

	private static String status(String label) {
		EyeTable list = ClientBacktestService.get().getTableForBacktestList();
		// Column 1 holds each task's label and column 0 its status; the method returns null when
		// no row has the label.
		for (int i = 0; i < list.getRowCount(); i++)
			if (label.equals(list.getValueAt(i, 1)))
				return (String) list.getValueAt(i, 0);
		return null;
	}
}
