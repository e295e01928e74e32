package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.EqClientAuthService;
import eye.page.folio.PortfolioDataService;
import eye.page.folio.PortfolioPage;
import eye.service.ConnectionService;
import eye.service.stock.ClientOrder;
import eye.simclient.ImportOrdersForTsv;
import eye.swing.SwingRenderingService;
import eye.swing.treemap.BackMapView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.ValidationException;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the portfolio page's orders and trades as TSV against the stand-in, logged in as demo (whose brokerage is the simulator) */
class PortfolioStandinTest {
	/** the messages reported, each after the number of reloads before it */
	static final List<String> reported = new CopyOnWriteArrayList<>();
	/**
	 * Volatile, since reload may be called on a thread other than the test's.
	 */
	static volatile int reloads;

	@BeforeAll
	static void logIn() throws Exception {
		// The shared set-up, with its home page then replaced by a portfolio page for demo.
		HoldingPageStandinTest.logIn();
		Env.clear();
		PortfolioPage page = new PortfolioPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.getService(EqClientAuthService.class).setUserName("demo");
				env.getService(EqClientAuthService.class).setPassword("demo-pass");
				env.setRenderingService(new SwingRenderingService() {
					@Override
					public Interupt report(Throwable t) {
						// Each message is prefixed with the reload count at that moment, e.g. "1
						// reloads: ...", so a test can tell whether it came after a reload.
						reported.add(reloads + " reloads: " + t.getMessage());
						return new Interupt(t);
					}
				});
			}

			@Override
			public void reload(boolean askFirst) {
				// A reload only counts here and does not rebuild the page, so the tests keep
				// holding the same page and vodels.
				reloads++;
			}
		};
		Env.setPage(page);
		// The vodel must exist before load, which reads page.orders.
		page.createVodel();
		load(page);
	}

	@AfterAll
	static void logOut() {
		HoldingPageStandinTest.logOut();
	}

	/** loads the portfolio as the page does and waits for its tables */
	static void load(PortfolioPage page) throws Exception {
		// A different table object means the load has replaced it.
		EyeTable before = page.orders.getTable();
		PortfolioDataService.get().load();
		// This waits while the table is still the old one or the init task still runs, for up to
		// 10 s, and does not fail on time-out.
		for (int i = 0; i < 100 && (page.orders.getTable() == before || PortfolioDataService.get().getTask("init") != null); i++)
			Thread.sleep(100);
	}

	static eye.transfer.EyeRecord portfolio() {
		return ConnectionService.get().get("PortfolioWorld/loadPortfolio", null);
	}

	/** the stand-in's order rows of the ticker */
	static List<Object[]> orders(String tickerId) {
		EyeTable orders = (EyeTable) portfolio().require("orders");
		List<Object[]> rows = new ArrayList<>();
		for (int i = 0; i < orders.getRowCount(); i++)
			if (tickerId.equals(orders.getValueAt(i, "ticker-id")))
				rows.add(orders.getRow(i));
		return rows;
	}

	@Test
	void orderAddedAndDeleted() {
		ClientOrder order = new ClientOrder("s-GE-5F", 10, 12.5, DateUtil.toDate("2019-01-03"), "Practice Portfolio");
		order.inferType();
		// The type is inferred before validation, and validation happens before the update, as the
		// order dialog would do them.
		order.validate();
		PortfolioDataService.get().updateOrder(List.of(order));
		assertEquals(1, orders("s-GE-5F").size());
		long id = (Long) orders("s-GE-5F").get(0)[0];
		// The id must be above those of the seed orders.
		assertTrue(id > 3, "a new order id");
		int before = reloads;
		PortfolioDataService.get().deleteOrder(id);
		assertEquals(0, orders("s-GE-5F").size());
		// A delete causes exactly one reload of the page.
		assertEquals(before + 1, reloads, "the page reloads");
	}

	/** an order dated after the last close (as the dialog's today is on a weekend) is valued at the last close: the portfolio loads */
	@Test
	void orderAfterTheLastCloseLoads() throws Exception {
		// Tomorrow is always after the last close.
		ClientOrder order = new ClientOrder("s-JNJ-7H", 10, 150, DateUtil.addDays(DateUtil.getPureDate(), 1), "Practice Portfolio");
		order.inferType();
		PortfolioDataService.get().updateOrder(List.of(order));
		PortfolioPage page = (PortfolioPage) Env.getPage();
		load(page);
		assertFalse(page.errorOnLoad, reported.toString());
		// The order is removed so that later tests find demo's seed portfolio.
		PortfolioDataService.get().deleteOrder((Long) orders("s-JNJ-7H").get(0)[0]);
	}

	@Test
	void orderRefusedByTheOrderRules() {
		ClientOrder order = new ClientOrder("s-GE-5F", -10, 12.5, DateUtil.toDate("2019-01-03"), "Practice Portfolio");
		// Negative shares marked as bought are refused by validate, before anything is sent.
		order.setType("BOUGHT");
		ValidationException e = assertThrows(ValidationException.class, order::validate);
		assertTrue(e.getMessage().startsWith("Should not have negative shares when buying"), e.getMessage());
	}

	@Test
	void tradesImportedFromTsvAndExportedBack() throws Exception {
		File in = File.createTempFile("trades", ".tsv"), out = File.createTempFile("export", ".tsv");
		try {
			// Two rows: KO, which has data, and ZZZZ, which has none and must be reported.
			Files.writeString(in.toPath(), "Symbol\tDate\tQuantity\tPrice\nKO\t2019-01-03\t20\t46.5\nZZZZ\t2019-01-03\t5\t10\n");
			int before = reloads;
			// importTrades runs on the event thread and waits on its file chooser, which choose
			// approves from this thread.
			SwingUtilities.invokeLater(ImportOrdersForTsv::importTrades);
			choose("Import from tsv file", in);
			// The ZZZZ message comes last, so once it appears the import is done; up to 10 s.
			for (int i = 0; i < 100 && reported.stream().noneMatch(r -> r.contains("ZZZZ")); i++)
				Thread.sleep(100);
			assertEquals("BOUGHT", orders("s-KO-8J").get(0)[5]);
			// the page's reload clears its messages, so the unknown symbol is reported after it
			assertTrue(reported.contains((before + 1) + " reloads: Sorry, we cannot import ZZZZ, as we don't have data for that ticker"),
					reported.toString());
			assertTrue(orders("s-ZZZZ").isEmpty());

			// The page's tables are reloaded so that the export includes the imported KO trade.
			load((PortfolioPage) Env.getPage());
			SwingUtilities.invokeLater(ImportOrdersForTsv::exportTrades);
			choose("Export to tsv file", out);
			// createTempFile leaves the file empty, so any length means the export has written it.
			for (int i = 0; i < 100 && out.length() == 0; i++)
				Thread.sleep(100);
			String tsv = FileUtil.load(out);
			assertTrue(tsv.startsWith("Company\tSymbol\tDate\tQuantity\tValue\n"), tsv);
			// The value is 20 shares × 46.5 = 930.0.
			assertTrue(tsv.contains("Coca-Cola Co\tKO\t2019-01-03\t20.0\t930.0"), tsv);
		} finally {
			in.delete();
			out.delete();
		}
	}

	/** an admin's Debug menu reads the page's label, from the Explorer's page on and after each reload */
	@Test
	void pageLabelledFromTheExplorerAndOnReload() {
		PortfolioPage page = (PortfolioPage) NavService.get().createPage(EyeType.portfolio);
		assertNotNull(page.getLabel());
		page.setLabel("Practice Portfolio");
		// A new instance keeps the label that was set.
		assertEquals("Practice Portfolio", page.newInstance().getLabel());
	}

	/** the Backtest Table, Pie and Positions map colour the positions by score, the Backtest Scatter plots it against Trading_Days */
	@Test
	void positionsCarryTheirScoreAndTradingDays() throws Exception {
		BackMapVodel positions = ((PortfolioPage) Env.getPage()).backtest.map;
		// another test's load may still be filling them
		for (int i = 0; i < 100 && positions.getSource().getTable() == null; i++)
			Thread.sleep(100);
		assertNotNull(positions.getRange("score"));
		assertNotNull(positions.getRange("Trading_Days"));
	}

	/** a click on a tile of the Positions map shows the stock's tear sheet, which a portfolio asks of PortfolioWorld */
	@Test
	void positionsTileShowsItsTearSheet() throws Exception {
		PortfolioPage page = (PortfolioPage) Env.getPage();
		page.loadTearSheet();
		NavService.get().ready();
		BackMapView view = new BackMapView();
		view.vodel = page.backtest.map;
		for (int i = 0; i < 100 && page.backtest.map.getSource().getTable() == null; i++)
			Thread.sleep(100);
		// Row 0 is the first position's tile; setValue runs on the event thread, as a click would.
		SwingUtilities.invokeAndWait(() -> view.setValue(page.backtest.map.getSource(), 0));
		String text = "";
		for (int i = 0; i < 100 && !text.contains("Synopsis"); i++, Thread.sleep(100))
			text = ((JLabel) view.popup.panel.getComponent(0)).getText();
		assertTrue(text.contains("Synopsis"), text + reported);
	}

	/** BacktestView links its chart back to itself, so the portfolio's chart must render as a BackChartView */
	@Test
	void chartRendersAsABacktestChart() throws Exception {
		JComponent[] view = new JComponent[1];
		SwingUtilities.invokeAndWait(() -> view[0] = SwingRenderingService.get().renderVodel(((PortfolioPage) Env.getPage()).backtest.chart));
		assertInstanceOf(BackChartView.class, view[0]);
	}

	/** approves the file in the file chooser of the dialog with the title, once it shows */
	static void choose(String title, File file) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows()) {
				// Only a showing JDialog with exactly this title is searched for a chooser.
				JFileChooser chooser = w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()) ? find(w) : null;
				if (chooser != null) {
					// invokeAndWait, so the selection has been approved before choose returns.
					SwingUtilities.invokeAndWait(() -> {
						chooser.setSelectedFile(file);
						chooser.approveSelection();
					});
					return;
				}
			}
		// The dialog did not show within about 10 s.
		throw new AssertionError("no dialog " + title);
	}

	static JFileChooser find(Component c) {
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		// Depth first: the first chooser found is returned.
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (find(child) != null)
					return find(child);
		return null;
	}
}
