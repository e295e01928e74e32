/*
 * Routes link strings to the right handler. Internal record links go to NavService, walkthrough
 * and "backtest" http links go to in-app views, other http and file URLs go to the system browser,
 * "programRef" links go to S.root, and anything else is treated as a wiki page name. It also
 * fetches a URL's text and opens directories or Web Start apps.
 */
package eye.util.swing;

import eye.EyeWiki;
import eye.client.service.wizard.WalkthroughService;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class BrowserUtil {

	public static void assertGoodUrl(String url) {
		assert url.contains("localhost") || url.contains("http") || url.contains("file") : url + " is malformed";
		assert HtmlUtil.exists(url) : url + " does not exist";
	}

	/**
	 * Expects the type's URL-safe label, a dash, a numeric id and "-link". For label "stock" and
	 * value "x stock-42-link", labelAndId is "stock-42" and id is "42". An id with no load node
	 * raises a UserException instead of navigating.
	 */
	public static void browseToInternalLink(String value, EyeType type) {
		String labelAndId = value.substring(value.indexOf(type.getUrlSafeLabel()), value.indexOf("-link"));
		String id = labelAndId.substring(labelAndId.indexOf("-") + 1);
		Long val = Long.parseLong(id);
		LoadTreeVodel.LoadNode loadNode = NavService.get().getLoadNode(val, type);
		if (loadNode == null) {
			throw new UserException("Sorry, we can't find the internal link " + id, false);
		}
		NavService.get().goForward(loadNode);
	}

	/**
	 * The checks run in order, so an internal link type wins over the http prefix. Unlike launch,
	 * this method recognises internal links and the walkthrough and backtest hosts.
	 */
	public static void clickOnLink(String url) {
		EyeType internalType = EyeType.getInternalLinkType(url);
		if (internalType != null) {
			browseToInternalLink(url, internalType);
		} else if (url.startsWith("http")) {
			if (url.contains("walkthrough.docs.google.com")) {
				WalkthroughService.get().handleWalkthroughUrl(url);
			} else if (url.contains("backtest")) {
				S.docker.showUrl(url);
			} else {
				BrowserUtil.launch(url);
			}
		} else if (url.startsWith("programRef")) {
			String in = StringUtil.substring(url, "programRef", null);
			S.root.launch(in);
		} else { // assume a wiki
			BrowserUtil.launchWiki(url);
		}
	}

	/**
	 * Blocks until the whole response is read, and every line, including the last, ends with "\n".
	 * Any failure is reported through the rendering service and an HTML error page is returned, so
	 * callers always get a string.
	 */
	public static String get(String spec) {
		assertGoodUrl(spec);

		try {
			// this blocks and gets the data
			URL url = new URL(spec);
			StringBuffer sb = new StringBuffer();
			HttpURLConnection hc = (HttpURLConnection) url.openConnection();
			hc.connect();

			InputStreamReader isr = new InputStreamReader((InputStream) hc.getContent());
			BufferedReader br = new BufferedReader(isr);
			String inputLine;

			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine + "\n");
			}

			return sb.toString();
		} catch (Exception e) {
			Env.getRenderingService().report(new UserException(spec + " failed to load", e));
			return"<HTML><h2>" + spec + " failed to load </h2></HTML>";
		}

	}

	/**
	 * If no browser can be started, the URL is copied to the clipboard and the user is told so,
	 * rather than an exception being raised.
	 */
	public static void launch(String url) {
		if (url.contains("</p>") && url.startsWith("http")) {
			url = "http://" + url.substring(url.indexOf("//"));
		}
		if (url.startsWith("http") || url.startsWith("file:")) {
			URI uri = URI.create(url);
			if (!LaunchUtil.browse(uri)) {
				ClipboardUtil.copyToClipboard(url);
				ServiceEnv.report("<HTML> We can't automatically launch your <a href='" + uri
						+ "'>url</a> so we've copied it to your clipboard instead");
			}
		} else if (url.startsWith("programRef")) {
			String in = StringUtil.substring(url, "programRef", null);
			S.root.launch(in);
		} else { // assume a wiki
			launchWiki(url);
		}
	}

	/**
	 * If the javaws process cannot be started, the failure is logged and the argument is passed to
	 * launch instead.
	 */
	public static void launchWebStart(String s) {
		try {
			Runtime.getRuntime().exec("javaws  -system " + s);
		} catch (IOException e) {
			Log.warning(e);
			launch(s);
		}
	}

	public static void launchWiki(String s) {
		launch(EyeWiki.getPage(s));
	}

	/**
	 * Does nothing when java.awt.Desktop is unsupported; an IOException is rethrown unchecked via
	 * ExceptionUtil.wrap.
	 */
	public static void openDir(String sDir) {
		File dir = new File(sDir);
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().open(dir);
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	/**
	 * String.trim strips only characters up to U+0020, so Unicode space characters are first
	 * turned into ordinary spaces, both at the ends and inside the string.
	 */
	public static String trim(String s) {
		// non-breaking space
		return s.replaceAll("\\p{javaSpaceChar}", " ").trim();
	}

}
