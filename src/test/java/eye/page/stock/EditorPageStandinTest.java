package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.stock.EditorView;
import eye.swing.term.widget.TermView;
import eye.swing.treemap.JTableSlave;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Editor pages opened from the stand-in as the Explorer opens them: the first update fills the results, the Results
 * Table built before it shows them, a term edit leaves the page out of date and a switch to Results updates it.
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

	/** Tools › Formulas on a value being edited: the formula stays the value once the edit ends (before an update or a save) */
	@Test
	void formulaChosenForAnEditedValueStays() throws Exception {
		openScreen();
		PickFilterPage page = (PickFilterPage) Env.getPage();
		ValueTermVodel limit = (ValueTermVodel) page.strategy.getRootTerms().get(0).getChild(0).getChild(1);
		LoadTreeVodel.LoadNode formula = NavService.get().refs.get(202L);
		SwingUtilities.invokeAndWait(() -> {
			limit.requestFocus();
			((EditorView) S.root).insertFormula(formula, (TermView) limit.getWidget(), false);
		});
		for (int i = 0; i < 100 && !(limit.getValue() instanceof TermVodel); i++)
			Thread.sleep(100);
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
			TermVodel.checkName("plot_" + Env.getNamingService().getName());
		});
	}

	/** opens screen 101 and waits for its terms to be drawn */
	private static void openScreen() throws Exception {
		Object before = Env.getPage();
		new PickFilterPage().load(101L);
		for (int i = 0; i < 300 && (Env.getPage() == before || !(Env.getPage() instanceof PickFilterPage)
				|| ((PickFilterPage) Env.getPage()).strategy.getRootTerms().isEmpty()
				|| ((PickFilterPage) Env.getPage()).strategy.getRootTerms().get(0).getChild(0).getWidget() == null); i++)
			Thread.sleep(100);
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
