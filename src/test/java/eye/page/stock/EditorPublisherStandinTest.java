package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.EditorPublisher;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the toolbar's Publish on a screener, rendered and backed by the stand-in, logged in as demo */
class EditorPublisherStandinTest {
	@BeforeAll
	static void logIn() throws Exception {
		HoldingPageStandinTest.logIn();
	}

	@AfterAll
	static void logOut() {
		HoldingPageStandinTest.logOut();
	}

	/**
	 * Searches the component tree depth first and returns the first JTextField in component order,
	 * or null if there is none; the dialog's folder box is taken to be that first field.
	 */
	private static JTextField field(Container c) {
		for (Component child : c.getComponents()) {
			JTextField f = child instanceof JTextField ? (JTextField) child : child instanceof Container ? field((Container) child) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/** the screener of the record opened as the Explorer opens it, and published into a folder typed in the dialog */
	private static File publish(long id) throws Exception {
		Env.clear();
		PickFilterPage page = new PickFilterPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.getService(EqClientAuthService.class).setUserName("demo");
				env.getService(EqClientAuthService.class).setPassword("demo-pass");
				env.setRenderingService(new SwingRenderingService());
			}
		};
		page.setRecordId(id);
		Env.setPage(page);
		EqClientAuthService.get().ready();
		page.run();
		// Waits up to 200 × 100 ms (20 s) until the root view is a PickFilterView and either the
		// tickers table exists or the page is backtested; && binds tighter than || here.
		for (int i = 0; i < 200 && (page.tickers.getTable() == null && !page.isBacktested() || !(S.root instanceof PickFilterView)); i++)
			Thread.sleep(100);
		// The first test expects a Results.jpg among the published files, so the Results frame is
		// shown on the Swing thread before export.
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results"));
		Thread.sleep(1000);
		File dir = Files.createTempDirectory("publish").toFile();
		// This is queued rather than awaited because the test thread must go on to find and fill
		// the dialog that export shows.
		SwingUtilities.invokeLater(() -> new EditorPublisher().export((PickFilterView) S.root));
		EyeDialog dialog = null;
		// Polls up to 100 times, sleeping 100 ms after each pass, for a showing EyeDialog; if none
		// appears, dialog stays null and the next step throws.
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof EyeDialog && w.isShowing())
					dialog = (EyeDialog) w;
		EyeDialog publish = dialog;
		SwingUtilities.invokeAndWait(() -> {
			field(publish.getContentPane()).setText(dir.getPath());
			publish.okButton.doClick();
		});
		// The zip is the folder path with ".zip" appended, so /tmp/publish1 gives
		// /tmp/publish1.zip; the loop polls for it for up to 30 s.
		File zip = new File(dir.getPath() + ".zip");
		for (int i = 0; i < 300 && !zip.exists(); i++)
			Thread.sleep(100);
		assertTrue(zip.exists(), "the zip of " + dir);
		return dir;
	}

	@Test
	void publishWritesTheRecordTheScreenshotsTheReportAndTheZip() throws Exception {
		File dir = publish(103L);
		List<String> files = Arrays.asList(dir.list());
		// These three files must be present in the folder; any other files there are not checked.
		assertTrue(files.containsAll(List.of("editor.yaml.txt", "index.html", "Results.jpg")), files.toString());
		String record = Files.readString(new File(dir, "editor.yaml.txt").toPath());
		assertTrue(record.contains("label: Sector:Technology") && record.contains("string: Technology"), record);
		String index = Files.readString(new File(dir, "index.html").toPath());
		assertTrue(index.contains("src=\"Results.jpg\"") && index.contains("Microsoft Corp"), index);
		// the Model section: the editor frames beside the Overview
		assertTrue(index.contains("class=\"editor-img\""), index);
	}

	/** a screener saved with its backtest and opened again shows its trades: the report has its Backtest Table */
	@Test
	void publishOfAReopenedBacktestedScreenHasItsBacktestTable() throws Exception {
		// Record 101 is loaded and given the backtestGraph that a 2020-01-02 to 2022-12-30
		// backtest returns.
		EyeRecord screen = ConnectionService.get().get("PickFilterControl/load", new HashMap<>(Map.of("id", "101")));
		EyeRecord range = new EyeRecord();
		range.set("backtestBegin", DateUtil.toDate("2020-01-02"));
		range.set("backtestEnd", DateUtil.toDate("2022-12-30"));
		screen.set("backtestGraph", ConnectionService.get().put("PickFilterControl/backtest", range, null).get("backtestGraph"));
		// The null id and new label make save create a new record instead of changing 101, and
		// publish opens that new id.
		screen.setId(null);
		screen.setLabel("Tests:Backtested");
		File dir = publish(ConnectionService.get().put("PickFilterControl/save", screen, null).getId());
		String index = Files.readString(new File(dir, "index.html").toPath());
		assertTrue(index.contains("<h2>Backtest Table"), index);
	}
}
