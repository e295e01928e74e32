package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.pick.PickFilterView;
import eye.swing.treemap.JTableSlave;
import eye.transfer.EyeRecord;
import eye.util.logging.Log;
import eye.util.logging.LogHandler;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;
import eye.vodel.term.ValueTermVodel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Editor pages opened from the stand-in as the Explorer opens them: the first update fills the results, the Results
 * Table built before it shows them, a term edit leaves the page out of date and a switch to Results updates it; a
 * background backtest launched from a page opens, as they do, off the event thread, with its backtest.
 */
class EditorPageStandinTest {
	@BeforeAll
	static void logIn() throws IOException {
		HoldingPageStandinTest.logIn();
		NavService.get().ready();
	}

	@AfterAll
	static void logOut() throws Exception {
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
		for (int i = 0; i < 300 && (page == null || page.tickers.getSource().getRowCount() == 0); i++, Thread.sleep(100))
			if (Env.getPage() instanceof PickFilterPage)
				page = (PickFilterPage) Env.getPage();
		assertTrue(page.tickers.getSource().getRowCount() > 0, "the first update fills the results");
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results Table"));
		JTableSlave table = (JTableSlave) ((EyeDock) S.docker.mgr.getFrame("Results Table")).view;
		for (int i = 0; i < 50 && table.getTableWidget() == null; i++)
			Thread.sleep(100);
		assertNotNull(table.getTableWidget(), "the Results Table shows the tickers");
		ValueTermVodel limit = (ValueTermVodel) page.strategy.getRootTerms().get(0).getChild(0).getChild(1);
		PickFilterPage edited = page;
		SwingUtilities.invokeAndWait(() -> {
			limit.setValue(50.0, true);
			S.docker.showFrame("Messages");
		});
		assertTrue(page.isOutOfDate());
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results"));
		for (int i = 0; i < 100 && edited.isOutOfDate(); i++)
			Thread.sleep(100);
		assertFalse(page.isOutOfDate(), "the switch to Results updated the page");
	}

	@Test
	void aLaunchedBackgroundBacktestOpensOffTheEventThreadWithItsBacktest() throws Exception {
		new PickFilterPage().load(101L);
		for (int i = 0; i < 300 && !(S.root instanceof PickFilterView); i++)
			Thread.sleep(100);
		EyeRecord request = new EyeRecord();
		request.setLabel("Launched");
		System.setProperty("standin.backgroundSeconds", "0");
		ClientBacktestService.get().addTask(request);
		System.clearProperty("standin.backgroundSeconds");
		for (int i = 0; i < 100 && !ClientBacktestService.get().getTableForBacktestList().getValueAt(0, 0).equals("ready"); i++)
			Thread.sleep(100);
		List<String> waits = new CopyOnWriteArrayList<>();
		LogHandler onEventThread = (level, message, category, thrown) -> {
			if (message != null && message.contains("waiting on event thread"))
				waits.add(message);
		};
		Log.impl.addLogHandler(onEventThread);
		try {
			ClientBacktestService.get().requestLaunch("Launched");
			for (int i = 0; i < 100 && !(S.root instanceof PickFilterView && "Launched".equals(Env.getPage().getLabel())
					&& ((PickFilterView<?>) S.root).backtest != null && ((PickFilterView<?>) S.root).backtest.isPresent()); i++)
				Thread.sleep(100);
			assertTrue(((PickFilterView<?>) S.root).backtest.isPresent(), "the Backtest, Breakdown and Positions tabs are there");
		} finally {
			Log.impl.removeLogHandler(onEventThread);
		}
		assertEquals(List.of(), waits, "the page starts off the event thread, as the Explorer's");
	}

	@Test
	void stockPickRunsItsFirstUpdate() throws Exception {
		StockPickPage page = new StockPickPage();
		page.load(801L);
		for (int i = 0; i < 300 && !(Env.getPage() instanceof StockPickPage && ((StockPickPage) Env.getPage()).tickers.getSource().getRowCount() > 0); i++)
			Thread.sleep(100);
		assertTrue(((StockPickPage) Env.getPage()).tickers.getSource().getRowCount() > 0, "the picks come with the first update");
	}
}
