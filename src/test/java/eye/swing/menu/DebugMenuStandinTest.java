package eye.swing.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.EyeWiki;
import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.HelpService;
import eye.client.service.wizard.DataSmokeTestService;
import eye.client.service.wizard.SmokeTestBase;
import eye.client.service.wizard.TipRotatorService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.HoldingPage;
import eye.page.stock.PickFilterPage;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.stock.RealTimePriceService;
import eye.service.stock.TickerService;
import eye.transfer.FetchService;
import eye.transfer.HttpConnectionService;
import eye.util.FileUtil;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PlayServer;

/** the Debug menu's server items, the version check and real-time prices, logged in as admin on the stand-in */
class DebugMenuStandinTest {
	static PlayServer server;
	static String playUrl, base;
	static boolean testing, console;
	static File loggingDir;
	/**
	 * A Vector, whose methods are synchronized, because some reports, such as the smoke test's,
	 * arrive while the test thread is polling this list.
	 */
	static final List<String> reports = new Vector<>();
	/**
	 * The system properties that logIn or the tests overwrite. saved keeps their earlier values,
	 * null where a property was unset, so logOut can clear or restore each one.
	 */
	static final String[] PROPERTIES = { "download.url", "quote.url", "standin.play-version", "tips.url", "datatest.url" };
	static final String[] saved = new String[PROPERTIES.length];

	@BeforeAll
	static void logIn() throws IOException {
		// Every static the class overwrites is saved here first so that logOut can put it back.
		playUrl = ClientConnectionService.PLAY_URL;
		testing = EyeInfo.TESTING;
		console = LogConfig.PRINT_LOG_TO_CONSOLE;
		loggingDir = Log.loggingDir;
		for (int i = 0; i < PROPERTIES.length; i++)
			saved[i] = System.getProperty(PROPERTIES[i]);
		EyeInfo.TESTING = true;
		// Port 0 lets the server pick a free port, which getPort reads back for every address
		// below.
		server = new PlayServer(0);
		server.start();
		base = "http://localhost:" + server.getPort();
		ClientConnectionService.PLAY_URL = base + PlayServer.PLAY;
		System.setProperty("download.url", base + PlayServer.DOWNLOAD);
		System.setProperty("quote.url", base + "/quotes/");
		System.setProperty("tips.url", base + "/docs.google.com/document/d/tips/edit");
		// the client's own log folder, whether or not an earlier test set the client's logger up
		Log.loggingDir = FileUtil.ensureDir(EyeConstants.getEqDir() + "/logs/");
		ClientLogging.setupForClient();
		Env.clear();
		// The admin credentials are set in conf after the superclass has configured the auth
		// service. The mock renderer's report collects the messages the services show, and the
		// tests search those messages.
		Env.setPage(new HoldingPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.getService(EqClientAuthService.class).setUserName("admin");
				env.getService(EqClientAuthService.class).setPassword("admin-pass");
				env.setRenderingService(new MockRenderingService() {
					@Override
					public void report(CharSequence message) {
						reports.add(message.toString());
					}
				});
			}
		});
	}

	@AfterAll
	static void logOut() {
		Env.clear();
		Env.get().close();
		ServiceEnv.getter = null;
		server.stop();
		// Each handler on the eye logger is removed and closed before Log is reset and the earlier
		// logging folder restored.
		for (Handler h : Logger.getLogger("eye").getHandlers()) {
			Logger.getLogger("eye").removeHandler(h);
			h.close();
		}
		Log.reset();
		Log.loggingDir = loggingDir;
		LogConfig.PRINT_LOG_TO_CONSOLE = console;
		ClientConnectionService.PLAY_URL = playUrl;
		EyeInfo.TESTING = testing;
		// A property that was unset before the tests is cleared rather than set, because
		// System.setProperty rejects a null value.
		for (int i = 0; i < PROPERTIES.length; i++)
			if (saved[i] == null)
				System.clearProperty(PROPERTIES[i]);
			else
				System.setProperty(PROPERTIES[i], saved[i]);
	}

	@BeforeEach
	void clearReports() {
		reports.clear();
	}

	@Test
	void priceScrapedFromTheQuotePage() {
		double price = TickerService.get().getRealTimePrice(TickerService.get().getTickerBySymbol("MSFT"), true);
		assertTrue(price > 0, "price " + price);
		assertEquals(price, RealTimePriceService.get().getWallStreet("MSFT"));
	}

	@Test
	void serverStatus() {
		String status = ClientConnectionService.get().getHtml("AdminControl/checkStatus");
		assertTrue(status.contains("admin: "), status);
	}

	/** the admin address handed to a browser (newWindowAdmin) is answered without the headers a browser does not send */
	@Test
	void adminAddressForABrowserCarriesTheCredentials() throws IOException {
		// The address carries the credentials in its query. A plain connection without the
		// client's headers must get 200 and the page. The same address with the password swapped
		// must get the login error code.
		String address = ClientConnectionService.get().getFullAddress("AdminContentControl/findFormulaUses", "id", 201);
		HttpURLConnection browser = (HttpURLConnection) new URL(address).openConnection();
		assertEquals(200, browser.getResponseCode());
		assertTrue(new String(browser.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("macro-uses"));
		HttpURLConnection wrong = (HttpURLConnection) new URL(address.replaceAll("password=[^&]*", "password=wrong")).openConnection();
		assertEquals(HttpConnectionService.LOGIN_ERROR, wrong.getResponseCode());
	}

	@Test
	void playVersionAlertShownOnce() throws Exception {
		// The private PLAY_VERSION_CHECKED flag is saved by reflection and restored in finally, so
		// later tests see it as it was.
		Field checked = HasAccountDataService.class.getDeclaredField("PLAY_VERSION_CHECKED");
		checked.setAccessible(true);
		Object before = checked.get(null);
		System.setProperty("standin.play-version", "" + (EyeConstants.VERSION_NUM + 1));
		try {
			// The account data is fetched and populated twice, yet only one out-of-date report may
			// appear, so the second populate must not alert again.
			for (int i = 0; i < 2; i++)
				HasAccountDataService.get().populateBody(ConnectionService.get().get(EqClientAuthService.FETCH_PATH, null));
			assertEquals(1, reports.stream().filter(r -> r.contains("out of date")).count(), reports.toString());
		} finally {
			checked.set(null, before);
		}
	}

	@Test
	void tipsParsedFromADocumentWithNestedLists() {
		List<String> tips = new ArrayList<>();
		// Collects the current tip and advances until gotoNext returns 0. Here that stops after
		// seven tips.
		do
			tips.add(TipRotatorService.getHtml());
		while (TipRotatorService.get().gotoNext() != 0);
		assertEquals(7, tips.size(), tips.toString());
		assertTrue(tips.get(0).contains("price of a share over its earnings"), tips.get(0));
		// Pick a column and Click its header must land in two consecutive tips, one each.
		assertTrue(tips.get(1).contains("Pick a column") && tips.get(2).contains("Click its header"), tips.get(1));
		assertTrue(tips.get(5).contains("The summary at the top") && tips.get(5).contains("drawdown"), tips.get(5));
	}

	@Test
	void failingSmokeTestIsReportedAndTheSessionGoesOn() throws InterruptedException {
		System.setProperty("datatest.url", base + "/docs.google.com/document/d/no-such-test/edit");
		SmokeTestBase.launch(DataSmokeTestService.class);
		// The report arrives asynchronously. The loop polls every 100 ms, for at most 100 tries
		// (about 10 s).
		for (int i = 0; i < 100 && reports.stream().noneMatch(r -> r.contains("problem starting")); i++)
			Thread.sleep(100);
		assertTrue(reports.stream().anyMatch(r -> r.contains("problem starting")), reports.toString());
		// The admin session must still answer after the failed smoke test.
		assertTrue(ClientConnectionService.get().getHtml("AdminControl/checkStatus").contains("admin: "));
	}

	@Test
	void helpKeyOpensItsPageFromTheStandin() {
		String wiki = EyeWiki.WIKI_LINK;
		EyeWiki.WIKI_LINK = base + "/wiki/";
		try {
			String page = FetchService.get().get(HelpService.get().getHelpUrl("Home"));
			assertTrue(page.contains("<h1>Home</h1>") && page.contains("/walkthrough.docs.google.com/document/d/explorer/edit"), page);
		} finally {
			EyeWiki.WIKI_LINK = wiki;
		}
	}

	/** Debug › Save to other › Update to Testing on a screener never saved: Messages says to save it first */
	@Test
	void saveToOtherOfANewScreenerIsReported() {
		PageVodel before = Env.getPage();
		PickFilterPage page = screener();
		try {
			page.run();
			// Finds the Save to other submenu among the Debug menu's entries and clicks its item
			// at index 3.
			for (Component menu : new DebugMenu(null).getMenuComponents())
				if (menu instanceof EyeMenu && "Save to other".equals(((EyeMenu) menu).getText()))
					((EyeMenu) menu).getItem(3).doClick();
			assertTrue(reports.contains("Must save your strategy locally first"), reports.toString());
		} finally {
			Env.setPage(before);
		}
	}

	/** Regenerate example on a screener labelled Operator 101, once its record is in: the description keeps its text and gains the filter's table */
	@Test
	void regeneratedExampleKeepsTheDescription() {
		PageVodel before = Env.getPage();
		PickFilterPage page = screener();
		try {
			page.run();
			// the menu is built before the record, and so the label, comes
			DebugMenu menu = new DebugMenu(null);
			page.summary.labelBox.setValue("Operator 101:Less Than", true);
			menu.doRenderWithData();
			for (Component item : menu.getMenuComponents())
				if (item instanceof JMenuItem && "Regenerate example".equals(((JMenuItem) item).getText()))
					((JMenuItem) item).doClick();
			String description = page.summary.description.getValue();
			// The description must keep its placeholder text and gain a table cell for the filter.
			assertTrue(description.startsWith("Add a description of your stock screener <b>here</b>.") && description.contains("<td>filter = ?</td>"), description);
		} finally {
			Env.setPage(before);
		}
	}

	/** Debug › Save to other › Save New Copy to Testing, twice, on a saved screener: later updates go to the second copy */
	@Test
	void newCopyToOtherIsTheOneUpdated() {
		PageVodel before = Env.getPage();
		PickFilterPage page = screener();
		HasAccountDataService.SAVE_RECORD = false;
		try {
			page.run();
			page.summary.labelBox.setValue("Tests:Copied", true);
			HasAccountDataService.get().save();
			DebugMenu menu = new DebugMenu(null);
			menu.saveToServer(base + "/tow/testing/", ConnectionService.Flavor.testing, true);
			String first = page.getMeta("meta-page-id-testing");
			menu.saveToServer(base + "/tow/testing/", ConnectionService.Flavor.testing, true);
			assertNotEquals(first, page.getMeta("meta-page-id-testing"));
		} finally {
			HasAccountDataService.SAVE_RECORD = true;
			Env.setPage(before);
			// the save closed the connection the pages share; the home page gets a new one, as on its return
			ClientConnectionService.resetUrl(ClientConnectionService.PLAY_URL);
		}
	}

	/** a new screener drawn by a mock renderer, whose reports go to reports */
	private static PickFilterPage screener() {
		// Each call builds a new screener whose mock renderer adds its reports to the shared list,
		// as the admin holding page's renderer does.
		return new PickFilterPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.setRenderingService(new MockRenderingService() {
					@Override
					public void report(CharSequence message) {
						reports.add(message.toString());
					}
				});
			}
		};
	}
}
