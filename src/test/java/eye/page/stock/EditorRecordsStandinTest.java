package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.service.ConnectionService;
import eye.service.stock.report.FinanceUtil;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.ReflectUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;
import eye.vodel.term.RootTermVodel;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** editor page records saved, listed, loaded and deleted on the stand-in, logged in as demo; its treasury yields */
class EditorRecordsStandinTest {

	/** logged in as demo; the editor pages' downloads and wiki from the stand-in */
	@BeforeAll
	static void logIn() throws IOException {
		HoldingPageStandinTest.logIn();
		NavService.get().ready();
	}

	@AfterAll
	static void logOut() {
		HoldingPageStandinTest.logOut();
	}

	/** a screener drawn by the mock rendering service, as the record tests need no window */
	private static PickFilterPage screener() {
		return new PickFilterPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.setRenderingService(new MockRenderingService());
			}
		};
	}

	/** the node at the end of the path of names in the refetched Explorer tree, or null */
	private static LoadNode find(String... path) {
		// a save's own refresh of the Explorer (NavService.update) fills the same tree: it ends first
		for (int i = 0; i < 100 && NavService.get().getTask("update!") != null; i++)
			LockSupport.parkNanos(100_000_000);
		NavService.get().populate();
		ControlNode node = (ControlNode) NavService.get().ensureHome().source.getRoot();
		for (String name : path) {
			ControlNode found = null;
			// Children are matched by name; with two of the same name the last one wins.
			for (int i = 0; i < node.getChildCount(); i++)
				if (name.equals(((ControlNode) node.getChildAt(i)).getName()))
					found = (ControlNode) node.getChildAt(i);
			if (found == null)
				return null;
			node = found;
		}
		return (LoadNode) node;
	}

	@Test
	void savedRecordListedLoadedAndDeleted() {
		EyeRecord term = new EyeRecord();
		term.set("op", "Close");
		term.set("name", "plot_Close");
		EyeRecord root = new EyeRecord();
		root.set("op", "var_root");
		root.set("args", List.of(term));
		EyeData strategy = new EyeData("strategy");
		strategy.set("roots", List.of(root));
		EyeRecord screen = new EyeRecord();
		// A null id makes the save create a record; put returns it with its new id.
		screen.setId(null);
		screen.setLabel("Tests:Saved");
		screen.setDescription("saved by a test");
		screen.set("strategy", strategy);

		Long id = ConnectionService.get().put("PickFilterControl/save", screen, null).getId();
		assertEquals(id, find(EyeType.pickFilter.label(), "Tests", "Saved").id);
		EyeRecord loaded = ConnectionService.get().get("PickFilterControl/load", new HashMap<>(Map.of("id", id.toString())));
		// The save adds the id, type and account, so they are set here before the whole record is
		// compared.
		screen.setId(id);
		screen.set("type", EyeType.pickFilter.name());
		screen.set("account", "demo");
		assertEquals(screen, loaded);

		// Delete takes both the id and the data type.
		ConnectionService.get().get("PickFilterControl/delete", new HashMap<>(Map.of("id", id.toString(), "dataType", EyeType.pickFilter.name())));
		assertNull(find(EyeType.pickFilter.label(), "Tests", "Saved"));
	}

	/** File › Save then Save as on a formula page, as NameDialog and EditorView.savePageAs do them; the description goes with the record */
	@Test
	void savedAsANewRecord() {
		PageVodel before = Env.getPage();
		FormulaPage page = new FormulaPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.setRenderingService(new MockRenderingService());
			}
		};
		// no autosave copies left in the user's folder
		HasAccountDataService.SAVE_RECORD = false;
		// The finally block puts SAVE_RECORD back and restores the page even when an assertion
		// fails.
		try {
			page.run();
			page.summary.labelBox.setValue("Tests:First", true);
			// the Overview's description, edited
			page.summary.description.setValue("described by a test", true);
			HasAccountDataService.get().save();
			Long first = page.getRecordId();
			assertEquals(first, find(EyeType.macro.label(), "Tests", "First").id);
			EyeRecord loaded = ConnectionService.get().get("FormulaControl/load", new HashMap<>(Map.of("id", first.toString())));
			assertEquals("described by a test", loaded.getDescription());

			page.summary.labelBox.setValue("Tests:Copy", true);
			// Clearing the record makes the next save create a second one, so the first stays
			// listed under its old name.
			page.clearRecord();
			HasAccountDataService.get().save();
			Long copy = page.getRecordId();
			assertNotEquals(first, copy);
			assertEquals(copy, find(EyeType.macro.label(), "Tests", "Copy").id);
			assertEquals(first, find(EyeType.macro.label(), "Tests", "First").id);
		} finally {
			HasAccountDataService.SAVE_RECORD = true;
			Env.setPage(before);
		}
	}

	/** Editor › Edit term › Save as macro's new formula (EditorDataService.saveRecord) is saved, listed, and the user told */
	@Test
	void macroSavedAndSaid() throws InterruptedException {
		PageVodel before = Env.getPage();
		// Copy-on-write, as report may add from another thread while this one polls the list.
		List<String> said = new CopyOnWriteArrayList<>();
		FormulaPage page = new FormulaPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.setRenderingService(new MockRenderingService() {
					@Override
					public void report(CharSequence message) {
						said.add(message.toString());
					}
				});
			}
		};
		try {
			page.run();
			EyeRecord formula = new EyeRecord();
			formula.setLabel("Tests:Macro");
			EditorDataService.get().saveRecord("FormulaControl/", formula);
			// Up to 10 s for the message.
			for (int i = 0; i < 100 && !said.contains("Saved Tests:Macro"); i++)
				Thread.sleep(100);
			// (a task of the page before, cancelled as this one opens, may report beside it)
			assertTrue(said.contains("Saved Tests:Macro"), said.toString());
			assertNotNull(find(EyeType.macro.label(), "Tests", "Macro"));
		} finally {
			Env.setPage(before);
		}
	}

	/** a screener saved without a backtest loads again (as F5 after Ctrl+S does) like one that never had one */
	@Test
	void savedWithoutABacktestLoadsAgain() {
		PageVodel before = Env.getPage();
		PickFilterPage page = screener();
		HasAccountDataService.SAVE_RECORD = false;
		try {
			page.run();
			page.summary.labelBox.setValue("Tests:No backtest", true);
			HasAccountDataService.get().save();
			// Loads the record just saved again, fresh from the server.
			HasAccountDataService.get().doLoad(ConnectionService.get().get("PickFilterControl/load", new HashMap<>(Map.of("id", page.getRecordId().toString()))));
			assertFalse(page.errorOnLoad);
			// No backtest rows after the load.
			assertEquals(0, page.backtest.chart.getSource().getRowCount());
		} finally {
			HasAccountDataService.SAVE_RECORD = true;
			Env.setPage(before);
		}
	}

	/** another account's record (a Global screener) opens for browsing, the account's own does not */
	@Test
	void sharedRecordOpensForBrowsing() {
		PageVodel before = Env.getPage();
		try {
			// Record 103 belongs to another account and opens for browsing; 101 is demo's own and
			// does not.
			for (long id : new long[] { 103, 101 }) {
				PickFilterPage page = screener();
				page.setRecordId(id);
				page.run();
				// The service is readied before browsing is read.
				HasAccountDataService.get().ready();
				assertEquals(id == 103, page.browsing, "record " + id);
			}
		} finally {
			Env.setPage(before);
		}
	}

	/** File › New on a screener: it shows the Screen and Plots tabs a loaded one does, its plot of the close found */
	@Test
	void newScreenerHasItsTabs() {
		PageVodel before = Env.getPage();
		PickFilterPage page = screener();
		try {
			page.run();
			List<RootTermVodel> roots = page.strategy.getRootTerms();
			assertEquals(List.of("Screen", "Plots"), roots.stream().map(RootTermVodel::getLabel).toList());
			assertEquals("filter = ?", roots.get(0).getChild(0).toPrettyString());
			assertEquals("plot_Close = Close", roots.get(1).getChild(0).toPrettyString());
		} finally {
			Env.setPage(before);
		}
	}

	/**
	 * Two years of yield compounded one year at a time.
	 */
	@Test
	void interestCompoundsEachYearsYield() {
		try {
			Date start = Date.from(Instant.parse("2018-01-02T00:00:00Z")), end = Date.from(Instant.parse("2020-01-02T00:00:00Z"));
			// the stand-in's yields: 1.94% from 2018-01-02, 2.06% from 2019-01-02, 365 days each
			double expected = Math.pow(1.0194, 365 / 365.25) * Math.pow(1.0206, 365 / 365.25);
			assertEquals(expected, FinanceUtil.calcInterest(start, end), 1e-12);
		} finally {
			// FinanceUtil's static TreeMap fields are cleared, so yields filled here do not carry
			// into other tests.
			ReflectUtil.clearStaticFields(FinanceUtil.class, TreeMap.class);
		}
	}
}
