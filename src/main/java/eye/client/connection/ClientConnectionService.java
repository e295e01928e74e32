/*
 * Client HTTP connection service whose server address is the static PLAY_URL, or a system property
 * when that is unset, with the flavor derived from the address. It adds browser helpers that put
 * credentials into a launched URL. It also adds an asynchronous submitAction that does a GET or
 * PUT and hands the result to a callback on the rendering thread. Overridden hooks surface server
 * messages after each connect, treat a request as canceled once the page changes or dies, and turn
 * every failure into a thrown exception.
 */
package eye.client.connection;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.LazyAction;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.EncryptUtil;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;

public class ClientConnectionService extends HttpConnectionService {
	// basically a path to the server
	public static String PLAY_URL = null;
	/**
	 * When true, requests go through a proxy on the local machine.
	 */
	private static boolean JMETER_DEBUG = false;

	public ClientConnectionService() {
		useLazyInit = false;
		if (JMETER_DEBUG)
			proxy = new HttpHost("127.0.0.1", 8666, "http");

	}

	public static ClientConnectionService get() {
		return (ClientConnectionService) HttpConnectionService.get();
	}

	/**
	 * PLAY_URL is set before the new instance is built; that instance then replaces the registered
	 * service and becomes Env's connection service.
	 */
	public static void resetUrl(String url) {
		PLAY_URL = url;
		ClientConnectionService newService = new ClientConnectionService();
		ServiceUtil.replaceService(newService, true);
		Env.get().setConnectionService(newService);
	}

	public static void websiteLogin(String path) {
		if (StringUtil.isEmpty(path))
			path = "wp-admin/post-new.php";

		EqClientAuthService auth = EqClientAuthService.get();
		String user = auth.getUserName();
		String pass = auth.getPassword();
		
		// The shared accounts Global and test are swapped for a fixed demo login; path goes into
		// the redirect unencoded.
		if (user.equals("Global") || user.equals("test")) {
			user = "demo.user@eqlab.example";
			pass = "PASSWORD_PLACEHOLDER";
		}

		user = encode(user);
		pass = encode(pass);
		String s = "https://www.eqlab.example/wp-login.php?"
				+ "login_from_app=true&user=%s&eq_key=%s&redirect='./%s'";
		s = String.format(s, user, "EQ_KEY_PLACEHOLDER", path);
		BrowserUtil.launch(s);
	}

	/**
	 * Base64 of the default-charset bytes, then URL-encoded: ab becomes YWI= and then YWI%3D.
	 * Exceptions are rethrown wrapped.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(new String(Base64.encodeBase64(s.getBytes())), "UTF-8");
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** the address for a browser, which sends no headers: the credentials go in its query */
	public String getFullAddress(String path, Object... objects) {
		Map<String, String> params = createParams(objects);
		params.put("userName", getUserName());
		params.put("password", EncryptUtil.encrypt(getPassword()));
		return computeAddress(path, params);
	}
	
	public void newWindowAdmin(boolean view, String path, Object[] os) {
		BrowserUtil.launch(getFullAddress(getAdminPath(view) + path, os));
	}

	public final void submitAction(final String path, EyeService service) {
		submitAction(path, service, null, null, null);
	}

	/**
	 * A null record means a GET with args, otherwise a PUT of record. The callback receives the
	 * result on the rendering thread, but onError is called directly from the runLazy task;
	 * without a callback, errors go to ServiceEnv.report.
	 */
	public void submitAction(final String path, EyeService service,
			final Map<String, String> args, final EyeRecord record, final Callback<EyeRecord> callback) {
		service.runLazy(path, new Runnable() {
			@Override
			public void run() {
				try {
					final EyeRecord result;
					if (record == null)
						result = get(path, args);
					else
						result = put(path, record, args);
					if (callback != null)
						Env.getRenderingService().runOnRenderingThread(new Runnable() {
							@Override
							public void run() {
								callback.call(result);
							}
						}, false);
				} catch (Throwable e) {
					if (callback != null)
						callback.onError(e);
					else
						ServiceEnv.report(e);
				}
			}
		});

	}

	@Override
	protected String computeAddress() {
		// Flavor resets to prod on each call, so a null PLAY_URL, or one naming none of the words
		// below, stays prod. The checks are ordered, so an address containing both test and beta
		// counts as testing.
		setFlavor(Flavor.prod);
		// a program started without an address, such as VisualsForTablePage, takes it from play.url
		if (PLAY_URL == null)
			return System.getProperty("play.url", "https://server.eqlab.example/play/prod/");

		if (PLAY_URL.contains("test"))
			setFlavor(Flavor.testing);

		else if (PLAY_URL.contains("beta"))
			setFlavor(Flavor.beta);

		else if (PLAY_URL.contains("alpha"))
			setFlavor(Flavor.alpha);

		else if (PLAY_URL.contains("localhost"))
			setFlavor(Flavor.localhost);

		return PLAY_URL;
	}

	/** report anything displayed, then return record*/
	@Override
	protected EyeRecord connect(String dataPath, String page, Type type,
			Map<String, String> args) {
		EyeRecord record = super.connect(dataPath, page, type, args);
		// A user message is shown through a LazyAction, while an admin message is reported
		// immediately as a UserException.
		final String userMessage = (String) record.get(ConnectionService.USER_MESSAGE);
		if (userMessage != null)
			new LazyAction(100) {
				@Override
				public void run() {
					Env.getRenderingService().report(userMessage);
				}
			};

		String adminMessage = (String) record.get(ConnectionService.ADMIN_MESSAGE);
		if (adminMessage != null)
			ServiceEnv.adminReport(new UserException(adminMessage, true));
		if (Log.isConfig("server"))
			Log.config(record.toPrettyString()
					+ "\n-------------- End Response ----------------\n", "server");
		return record;
	}

	@Override
	protected int getContextHash() {
		return Env.getPageHash();
	}

	@Override
	protected boolean isProbablyCanceled(int contextHash, HttpPut put) {
		// A request counts as canceled when the page hash differs from the one taken for it, the
		// PUT was aborted, or the current page is no longer live or is dying.
		return getContextHash() != contextHash || put.isAborted() || (!Env.getPage().isLive())
				|| Env.getPage().dying;

	}

	@Override
	protected void onThrowable(Throwable e) {
		// Never returns normally, and the first match wins. Interupt and LoginEx pass through
		// unchanged, user exceptions and connect timeouts are thrown as returned by the rendering
		// service's report, and anything else is reported to admins and wrapped.
		if (e instanceof Interupt)
			throw (Interupt) e;
		if (e instanceof LoginEx)
			throw (LoginEx) e;
		if (e instanceof UserException)
			throw Env.getRenderingService().report(e);
		if (e instanceof ConnectTimeoutException) {
			String label = "Cannot contact the server. If this problem persists, "
					+ "contact support@eqlab.example for help";
			throw Env.getRenderingService().report(new UserException(label, e));
		}
		ServiceEnv.adminReport(e);
		throw ExceptionUtil.wrap(e);
	}
}
