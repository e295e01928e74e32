package standin;

import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.EncryptUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Stand-in for the play service: the client's requests under /play/, the -Ddownload.url files under /download/. */
public class PlayServer {
	public static final String PLAY = "/play/", DOWNLOAD = "/download/";

	/** answers a request with a record to send, or a String sent as it is */
	interface Route {
		Object answer(Call call);
	}

	private interface Handler {
		Object answer(String path, HttpExchange exchange) throws IOException;
	}

	/** an authenticated request */
	static class Call {
		final EyeRecord account;
		final Map<String, String> params;
		final String body;

		Call(EyeRecord account, Map<String, String> params, String body) {
			this.account = account;
			this.params = params;
			this.body = body;
		}

		EyeRecord record() {
			return EyeRecord.load(body);
		}

		String user() {
			return account.getName();
		}
	}

	/** a reply other than 200: the message is the body */
	static class Reply extends RuntimeException {
		final int status;

		Reply(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final Store store = new Store();
	private final Folio folio = new Folio(store);
	private final Map<String, Route> routes = new HashMap<>();
	private final HttpServer http;

	public PlayServer(int port) throws IOException {
		routes.put("AccountControl/load", call -> store.account(call.user()));
		AdminPages admin = new AdminPages(store);
		School school = new School(store);
		routes.put("AccountControl/getHome", call -> school.home(call.user(), admin.home(call)));
		// the home page updates when shown again after a delete; the server computes none of its fields
		routes.put("HoldingControl/update", call -> new EyeRecord());
		routes.put("AdminControl/checkStatus", call -> admin.checkStatus());
		routes.put("AccountControl/remoteLog", call -> store.remoteLog(call.user(), call.record()));
		routes.put("AccountControl/getBacktestList", call -> store.backtests.list(call.user()));
		routes.put("AccountControl/addBacktestTask", call -> store.backtests.add(call.user(), call.record()));
		routes.put("AccountControl/removeBacktestTask", call -> store.backtests.remove(call.user(), call.params.get("label")));
		routes.put("AccountControl/removeAllBacktestTasks", call -> store.backtests.remove(call.user(), null));
		routes.put("AccountControl/launchBacktestTask", call -> store.backtests.launch(call.user(), call.params.get("label")));
		routes.put("PickFilterControl/backtest", call -> store.backtests.backtest(call.record()));
		routes.put("PortfolioWorld/loadPortfolio", call -> folio.loadPortfolio(call.user()));
		routes.put("PortfolioWorld/updateOrders", call -> folio.updateOrders(call.user(), call.record()));
		routes.put("PortfolioWorld/deleteOrder", call -> folio.deleteOrder(call.user(), call.params.get("orderId")));
		routes.put("AccountControl/save", call -> folio.saveAccount(call.user(), call.record()));
		routes.put("AccountControl/addAccount", call -> folio.addAccount(call.account, call.record()));
		routes.put("AccountControl/deleteAccount", call -> folio.deleteAccount(call.account, call.params.get("account")));
		routes.put("AccountControl/getAvailableRecords", call -> folio.availableRecords(call.params.get("dataType")));
		routes.put("AccountControl/importObject", call -> folio.importObject(call.account, call.params.get("dataType"), call.record()));
		routes.put("AccountControl/replaceCat", call -> folio.replaceCat(call.account, call.record()));
		routes.put("AccountControl/resetDB", call -> {
			EyeRecord reply = folio.resetDB(call.account);
			school.resetDB();
			return reply;
		});
		routes.put("PositionControl/saveNote", call -> folio.saveNote(call.user(), call.record()));
		routes.put("PositionControl/getNote", call -> folio.getNote(call.user(), call.params.get("ticker")));
		routes.put("WatchlistControl/processSignal", call -> folio.processSignal(call.user(), call.record()));
		ExplorerOps ops = new ExplorerOps(store);
		ops.register(routes);
		new Records(store, ops).register(routes);
		routes.put("AccountControl/getProps", call -> store.props());
		school.register(routes);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(PLAY, exchange -> handle(exchange, this::play));
		// Debug > Save to other (-Dtow.url=http://localhost:<port>/tow/) saves into the same data
		for (String flavor : new String[] { "prod/", "testing/" })
			http.createContext("/tow/" + flavor, exchange -> handle(exchange, this::play));
		http.createContext(DOWNLOAD, exchange -> handle(exchange, (path, ignored) -> store.download(path)));
		HelpPages help = new HelpPages(store);
		WikiPages wiki = new WikiPages(store);
		// the wiki (-Dwiki.url): the admin pages the client reads, and the help pages
		http.createContext(HelpPages.BASE, exchange -> handle(exchange, (path, ex) -> path.startsWith("admin/") ? wiki.page(path) : help.page(path, ex)));
		DocPages docs = new DocPages(store);
		for (String base : new String[] { DocPages.DOCS, DocPages.WALKTHROUGHS })
			http.createContext(base, exchange -> handle(exchange, (path, ignored) -> docs.page(path)));
		QuotePages quotes = new QuotePages(store);
		http.createContext(QuotePages.BASE, exchange -> handle(exchange, (path, ignored) -> quotes.page(path)));
		http.setExecutor(Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws IOException {
		PlayServer server = new PlayServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
		server.start();
		System.out.println("Stand-in serving http://localhost:" + server.getPort() + PLAY + "; downloads: -Ddownload.url=http://localhost:"
				+ server.getPort() + DOWNLOAD);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private Object play(String path, HttpExchange exchange) throws IOException {
		if (path.startsWith("backtest/"))
			return store.backtests.summary(path.split("/")[1]);
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		// the client sends its credentials in the userName and password headers; a browser, handed an address, in the query
		boolean inHeaders = exchange.getRequestHeaders().containsKey("userName");
		String user = inHeaders ? URLDecoder.decode(exchange.getRequestHeaders().getFirst("userName"), StandardCharsets.UTF_8) : params.get("userName");
		String password = inHeaders ? exchange.getRequestHeaders().getFirst("password") : params.get("password");
		EyeRecord account = user == null ? null : store.findAccount(user);
		if (account == null || !EncryptUtil.encrypt((String) account.get("password")).equals(password))
			throw new Reply(HttpConnectionService.LOGIN_ERROR, "Sorry, that user name and password are not known");
		Route route = routes.get(path);
		if (route == null)
			throw new Reply(404, "The stand-in has no request " + path);
		// the client sends text/plain in UTF-8
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return VersionNotice.stamp(path, route.answer(new Call(account, params, body)));
	}

	private void handle(HttpExchange exchange, Handler handler) throws IOException {
		String base = exchange.getHttpContext().getPath();
		String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").substring(base.length());
		int status = 200;
		String text;
		try {
			Object answer = handler.answer(path, exchange);
			text = answer instanceof String ? (String) answer : ((EyeRecord) answer).toYaml();
		} catch (Reply e) {
			status = e.status;
			text = e.getMessage();
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			text = "Stand-in failed: " + e;
		}
		System.out.println(exchange.getRequestMethod() + " " + base + path + " -> " + status);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// a browser view (help, walkthroughs, summaries) shows a page only when its type is named
		exchange.getResponseHeaders().set("Content-Type", (text.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** the client leaves '&', '=' and '/' in values unescaped: a value keeps any later '=' but ends at a '&' */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return params;
	}
}
