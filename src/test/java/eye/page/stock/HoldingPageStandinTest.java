package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.EyeWiki;
import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.service.ServiceEnv;
import eye.swing.PageView;
import eye.swing.S;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.FileUtil;
import eye.util.ReflectUtil;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PlayServer;

/**
 * EquitiesLab.main's start-up against the stand-in, logged in as demo, short of rendering the home page;
 * like the client, it logs to ~/.quantdesk/logs.
 */
class HoldingPageStandinTest {
	/**
	 * These keep the statics and properties the set-up changes, so that logOut can restore them.
	 */
	static PlayServer server;
	static String playUrl, downloadUrl, wiki, tipsUrl;
	static boolean testing, console;
	static File loggingDir;

	@BeforeAll
	static void logIn() throws IOException {
		playUrl = ClientConnectionService.PLAY_URL;
		testing = EyeInfo.TESTING;
		console = LogConfig.PRINT_LOG_TO_CONSOLE;
		loggingDir = Log.loggingDir;
		EyeInfo.TESTING = true;
		// Port 0 lets the server pick a free port, which getPort then reports.
		server = new PlayServer(0);
		server.start();
		ClientConnectionService.PLAY_URL = "http://localhost:" + server.getPort() + PlayServer.PLAY;
		// the pages' downloads, the backtest dialog's tips and the wiki from the stand-in too
		downloadUrl = System.setProperty("download.url", "http://localhost:" + server.getPort() + PlayServer.DOWNLOAD);
		tipsUrl = System.setProperty("tips.url", "http://localhost:" + server.getPort() + "/docs.google.com/document/d/tips/edit");
		wiki = EyeWiki.WIKI_LINK;
		EyeWiki.WIKI_LINK = "http://localhost:" + server.getPort() + "/wiki/";
		// the client's own logging dir, so a second set-up in this JVM (another test class) finds it
		Log.loggingDir = FileUtil.ensureDir(EyeConstants.getEqDir() + "/logs/");
		ClientLogging.setupForClient();
		Env.clear();
		Env.setPage(new LoggedInHome());
	}

	/** the home page logged in as demo, again when a new one of it runs after a reload has cleared the log-in */
	public static class LoggedInHome extends HoldingPage {
		@Override
		protected void conf(Env env, Mode mode) {
			super.conf(env, mode);
			env.getService(EqClientAuthService.class).setUserName("demo");
			env.getService(EqClientAuthService.class).setPassword("demo-pass");
		}
	}

	@AfterAll
	static void logOut() {
		// The page's services are closed before the server they talk to is stopped.
		Env.clear();
		Env.get().close();
		ServiceEnv.getter = null;
		server.stop();
		// The client's handlers are removed so that a later set-up in this JVM does not log
		// through them beside its own, and closed to release what they hold.
		for (Handler h : Logger.getLogger("eye").getHandlers()) {
			Logger.getLogger("eye").removeHandler(h);
			h.close();
		}
		Log.loggingDir = loggingDir;
		LogConfig.PRINT_LOG_TO_CONSOLE = console;
		ClientConnectionService.PLAY_URL = playUrl;
		EyeWiki.WIKI_LINK = wiki;
		if (downloadUrl == null)
			System.clearProperty("download.url");
		else
			System.setProperty("download.url", downloadUrl);
		if (tipsUrl == null)
			System.clearProperty("tips.url");
		else
			System.setProperty("tips.url", tipsUrl);
		EyeInfo.TESTING = testing;
	}

	/** waits up to 10 s for the page to be drawn with its data (S.root read once a try), so that its worker is not left to a
	 * later log-in's services */
	static void awaitDrawn(Object page) throws InterruptedException {
		// Up to 100 tries, 100 ms apart; after that it returns without failing.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			// S.root is read into a local so that all three checks see one view, even while
			// another thread replaces it.
			PageView<?> root = S.root;
			if (root != null && root.vodel == page && !root.waiting)
				return;
		}
	}

	/** the node at the end of the path of names, asserting each is there */
	private static ControlNode node(ControlNode parent, String... path) {
		for (String name : path) {
			ControlNode found = null;
			// No break, so with duplicate names the last match is taken.
			for (int i = 0; i < parent.getChildCount(); i++)
				if (name.equals(((ControlNode) parent.getChildAt(i)).getName()))
					found = (ControlNode) parent.getChildAt(i);
			assertNotNull(found, name + " under " + parent);
			parent = found;
		}
		return parent;
	}

	@Test
	void homeFillsTheExplorerTree() {
		ControlNode root = (ControlNode) NavService.get().ensureHome().source.getRoot();
		LoadNode lowPe = (LoadNode) node(root, EyeType.pickFilter.label(), "Value", "Low P/E");
		assertEquals(101L, lowPe.id);
		assertEquals("Stocks trading below 12 times earnings", lowPe.getDescription());
		assertEquals("Global", ((LoadNode) node(root, EyeType.macro.label(), "Synopsis")).account);
		node(root, EyeType.macro.label(), "Template", "Valuation", "Earnings Yield");
		assertEquals(EyeType.watchlist, ((LoadNode) node(root, EyeType.watchlist.label(), "Tech Watch")).getType());
		// A record of another account must not be listed in demo's tree.
		assertTrue(Collections.list(root.depthFirstEnumeration()).stream()
				.noneMatch(n -> "Debug Volume".equals(n.toString())), "admin's record is not demo's");
	}

	@Test
	void warningReachesRemoteLog() throws InterruptedException {
		// nanoTime makes the message unique, so a report left by an earlier test cannot pass for
		// this one.
		String message = "stand-in warning " + System.nanoTime();
		Log.warning(message);
		Object store = ReflectUtil.getFieldValue(server, "store");
		List<EyeRecord> reports = ReflectUtil.getFieldValue(store, "remoteLogs");
		EyeRecord report = null;
		// The report arrives after Log.warning returns, so this polls for up to 10 s.
		for (int i = 0; i < 100 && report == null; i++, Thread.sleep(100))
			synchronized (store) {
				for (EyeRecord r : reports)
					if (((String) r.get("clientError")).contains(message))
						report = r;
			}
		assertNotNull(report, "no remoteLog report holds the warning");
		assertEquals("WARNING", report.get("errorLevel"));
	}
}
