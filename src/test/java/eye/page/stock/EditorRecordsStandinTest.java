package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.service.ConnectionService;
import eye.service.stock.report.FinanceUtil;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.ReflectUtil;
import eye.vodel.common.screen.controltree.ControlNode;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PlayServer;

/** editor page records saved, listed, loaded and deleted on the stand-in, logged in as demo; its treasury yields */
class EditorRecordsStandinTest {

	@BeforeAll
	static void logIn() throws IOException {
		HoldingPageStandinTest.logIn();
		NavService.get().ready();
	}

	@AfterAll
	static void logOut() {
		HoldingPageStandinTest.logOut();
	}

	/** the node at the end of the path of names in the refetched Explorer tree, or null */
	private static LoadNode find(String... path) {
		NavService.get().populate();
		ControlNode node = (ControlNode) NavService.get().ensureHome().source.getRoot();
		for (String name : path) {
			ControlNode found = null;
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
		screen.setId(null);
		screen.setLabel("Tests:Saved");
		screen.setDescription("saved by a test");
		screen.set("strategy", strategy);

		Long id = ConnectionService.get().put("PickFilterControl/save", screen, null).getId();
		assertEquals(id, find(EyeType.pickFilter.label(), "Tests", "Saved").id);
		EyeRecord loaded = ConnectionService.get().get("PickFilterControl/load", new HashMap<>(Map.of("id", id.toString())));
		screen.setId(id);
		screen.set("type", EyeType.pickFilter.name());
		assertEquals(screen, loaded);

		ConnectionService.get().get("PickFilterControl/delete", new HashMap<>(Map.of("id", id.toString(), "dataType", EyeType.pickFilter.name())));
		assertNull(find(EyeType.pickFilter.label(), "Tests", "Saved"));
	}

	@Test
	void interestCompoundsEachYearsYield() {
		String downloads = System.getProperty("download.url");
		PlayServer server = HoldingPageStandinTest.server;
		System.setProperty("download.url", "http://localhost:" + server.getPort() + PlayServer.DOWNLOAD);
		try {
			Date start = Date.from(Instant.parse("2018-01-02T00:00:00Z")), end = Date.from(Instant.parse("2020-01-02T00:00:00Z"));
			// the stand-in's yields: 1.94% from 2018-01-02, 2.06% from 2019-01-02, 365 days each
			double expected = Math.pow(1.0194, 365 / 365.25) * Math.pow(1.0206, 365 / 365.25);
			assertEquals(expected, FinanceUtil.calcInterest(start, end), 1e-12);
		} finally {
			ReflectUtil.clearStaticFields(FinanceUtil.class, TreeMap.class);
			if (downloads == null)
				System.clearProperty("download.url");
			else
				System.setProperty("download.url", downloads);
		}
	}
}
