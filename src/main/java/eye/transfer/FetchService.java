package eye.transfer;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;
import eye.util.Interupt;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** A higher level service with apache implementation - optimized for consistent data fetching strategy; support
 * fetching from disk caches and diagnostics about what went wrong
 * */
public class FetchService extends EyeService {
	private String cacheKey = "fetch";
	private CloseableHttpClient client = null;

	public FetchService() {
		globalService = true;
	}

	public FetchService(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public static FetchService get() {
		return ServiceUtil.reqService(FetchService.class);
	}

	public static void setApacheLoggingDebug() {
	}

	public static void setApacheLoggingWarn() {
	}

	/**
	 * Returns null on a miss and also when the cache throws, so callers fall back to fetching. The
	 * error is only logged.
	 */
	public String checkCache(String url, Date dateKey, int survivalSeconds) {
		ServiceUtil.checkWait();
		String html;
		try {
			html = DiskCacheService.get().get(cacheKey, url, dateKey, survivalSeconds);
		} catch (Throwable e) {
			Log.severe(e);
			return null;
		}
		return html;
	}

	public String delete(String path) {
		return doConnect(new HttpDelete(path));
	}

	public String get(String path) {
		return doConnect(new HttpGet(path));
	}

	/**
	 * Params alternate key then value, so an odd count throws ArrayIndexOutOfBounds. Only values
	 * are URL-encoded, '&' and '=' included; keys are appended as given. The loop assumes the path has no query yet, so
	 * the first pair always starts with "?".
	 */
	public String get(String path, Object... params) {
		for (int i = 0; i < params.length; i += 2) {
			String separator;
			if (i == 0) {
				separator = "?";
			} else {
				separator = "&";
			}
			path += separator + params[i] + "=" + URLEncoder.encode(ObjectUtil.format(params[i + 1]), StandardCharsets.UTF_8);
		}
		return get(path);
	}

	public byte[] getBytes(String url) {
		return (byte[]) executeRequest(new HttpGet(url), false);
	}

	/** Get from disk cache iff available , else retrieve content whatever the age */
	public String getCached(String url) {
		return getCached(url, null);
	}

	/**
	 * Does the cache fall before this date? This is used where data is deemed to be static for a period of time e.g. 'this
	 * financial year'
	 */
	public String getCached(String url, Date newestDateAccepted) {
		String html;

		// A null date with a survival of 0 accepts any cached copy, however old.
		html = checkCache(url, newestDateAccepted, 0);

		if (html == null) {
			html = get(url);
			putCache(url, html);
		}
		return html;
	}

	/** Get a web page from the cache if cached since yesterday, else fetch it */
	public String getCachedToday(String url) {
		return getCached(url, DateUtil.getYesterday());
	}

	/**
	 * The main purpose of this method over others is to also enforce a downloaded file is of a minimum length
	 * this helps handle Yahoo 'soft 404' pages
	 */
	public String getCachedToday(String canonicalUrl, int minLength) {
		String html;
		Date yesterday = DateUtil.getYesterday();

		// A cached copy shorter than the minimum length is fetched again, like a miss.
		html = checkCache(canonicalUrl, yesterday, 0);

		if (html == null || html.length() < minLength) {
			// Note, this can be a common scenario in LOCAL mode!
			config("Could not find " + canonicalUrl + " in cache");
			html = get(canonicalUrl);
			// ensure length of content adheres to global policy
			if (html.length() < minLength) {
				throw new IllegalStateException("Record failed to support min length of " + minLength + ":" + html
						+ ". URL:" + canonicalUrl);
			}
			putCache(canonicalUrl, html);
		} else {
			fine(() -> "found " + canonicalUrl);
		}
		return html;
	}

	/** Get a Jsoup document a web page */
	public Document getDoc(String url) {
		return Jsoup.parse(get(url));
	}

	public Document getDocCachedToday(String url) {
		return Jsoup.parse(getCachedToday(url, 40));
	}

	/** Download a file from url and put at path. */
	public File getFile(String url, String path) {
		prepareClient();

		try {
			// The handler consumes the response, so HttpClient releases the connection without an
			// explicit close.
			return client.execute(new HttpGet(url), new FileDownloadResponseHandler(new File(path), url));
		} catch (ClientProtocolException e) {
			throw ExceptionUtil.wrap(e);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** Get a Jsoup document - use this over get even if no html involved! */
	public Document getHtml(String url) {
		return Jsoup.parse(get(url));
	}

	public EyeRecord getRecordCachedToday(String url, int minSize) {
		String content = getCachedToday(url, minSize);
		return EyeRecord.load(content);
	}

	public String post(String path) {
		return doConnect(new HttpPost(path));
	}

	/**
	 * The params go into the query string, not a form body, so the POST has no entity.
	 */
	public String post(String path, Map<String, String> params) {
		String combined = computePath(path, params);
		return doConnect(new HttpPost(combined));
	}

	/**
	 * Params alternate key then value and are sent as a UTF-8 form body. An odd count throws
	 * ArrayIndexOutOfBounds.
	 */
	public String post(String path, String... params) {
		HttpPost post = new HttpPost(path);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			String key = params[i];
			String value = params[i + 1];
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw ExceptionUtil.wrap(e);
		}
		return doConnect(post);
	}

	public boolean prepareClient() {
		ServiceUtil.checkWait();
		// checkForClose must run before the liveness check, so the result reflects whether a
		// usable client existed before this call. Returns true when an existing client was reused
		// and false when a new one had to be built.
		checkForClose();
		boolean wasLive = client != null;
		ensureClient();
		return wasLive;
	}

	public void putCache(String url, String html) {
		DiskCacheService.get().put(cacheKey, url, html);
	}

	public void testCreatingClientError() {
		try {
			client.close();
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Unregisters the call first, so the registry is updated even if closing fails. Close errors
	 * are only logged, so they never hide the request's own outcome.
	 */
	protected void closeRequest(HttpRequestBase req, BufferedReader rd, CloseableHttpResponse response) {
		HttpRequestRegistry.removeCall();
		try {
			if (rd != null) {
				rd.close();
			}
			if (response != null) {
				response.close();
			}
			req.releaseConnection();
		} catch (Throwable e1) {
			Log.warning("While closing a call to " + req.getURI(), e1);
		}
	}

	@Override
	protected void doClose() {
		super.doClose();
		if (client != null) {
			try {
				client.close();
			} catch (Throwable e) {
				Log.info(e, "control.flow");
			}
			client = null;
		}

	}

	/**
	 * Gets on the line! Preserving the state of clients and their ability to connect over time. USE THIS for all
	 * talk to the internet!
	 */
	protected final Object executeRequest(HttpRequestBase req, boolean asString) {
		return executeRequest(req, asString, false);
	}

	/**
	 * Reads the whole body before checking the status code, so on a 404 or other failure the
	 * content is still consumed and the response closes cleanly. The retry flag limits this method
	 * to two attempts per request.
	 */
	protected Object executeRequest(HttpRequestBase req, boolean asString, boolean inRetryStage) {
		boolean wasLive = prepareClient();
		BufferedReader rd = null;
		Object result;
		CloseableHttpResponse response = null;

		try {
			HttpRequestRegistry.addCall(req);
			response = client.execute(req);
			// This reader wraps the same entity stream that is read below. It exists only so
			// closeRequest can close it.
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			if (asString) {
				result = InputStreamUtil.toString(response.getEntity().getContent(), true).trim();
			} else {
				result = InputStreamUtil.getBytesFromInputStream(response.getEntity().getContent());
			}
			// Every status but 200 counts as a failure, including other 2xx codes and any redirect
			// the lax strategy did not follow.
			int code = response.getStatusLine().getStatusCode();

			if (code != 200) {
				if (code == 404) {
					// A 404 is passed straight to the caller and never triggers the connectivity
					// probe or a retry.
					throw new FileUtil.NotFoundException(req.getURI() + " not found");
				}
				throw new RuntimeException("Failed with HTTP error code : " + code + " using " + req.getURI());
			}
			closeRequest(req, rd, response);
			return result;
		} catch (Throwable e1) {
			// this bit looks for problems fetching content, and works out if its a local or remote issue
			// if remote, it RETRIES as a client issue is deemed as much more likely than a remote one.
			closeRequest(req, rd, response);
			if (e1 instanceof FileUtil.NotFoundException) {
				// no need to forensics, pass it straight up
				throw ExceptionUtil.wrap(e1);
			}
			// other error - make sure its not due to a local network issue, if not then
			// retry this fetch
			if (wasLive && !inRetryStage) {
				try {
					// i.e. if there was an existing client and this was it's first operation, then
					// check to make sure it's not a local computer issue - this will make 1 recursive call.
					String url = "http://www.yahoo.com";
					// The probe runs with inRetryStage true, so a failing probe cannot recurse
					// again. A body under 40 characters is treated as no real connectivity.
					String txt = (String) executeRequest(new HttpGet(url), true, true);
					if (txt.length() < 40) { // (e.g. 'Moved Permanently.')
						throw new RuntimeException(
								"Sorry, something has gone wrong with your internet connection or our ability to access it.");
					}
				} catch (Throwable e) {
					// If the service was closed while the request was in flight, the failure
					// becomes an Interupt instead of a retry on a dead service.
					if (isClosed()) {
						throw new Interupt(e);
					}
					// i.e. we only retry if this service is still alive

					info("resetting client " + req.getURI() + " because of " + e1.getClass().getSimpleName() + ":"
							+ e1.getMessage());
					// Throwing the client away makes the retry below build a fresh connection pool
					// through prepareClient.
					releaseClient();
				}

				// retry once, flagged so no further retries happen
				return executeRequest(req, asString, true);
			}

			// end of retry branch

			if (e1 instanceof UserException) {
				throw (UserException) e1;
			}
			throw ExceptionUtil.wrap(e1);
		}

	}

	@Override
	protected void init() {
	}

	private String computePath(String path, Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		sb.append(path);
		boolean firstParam = true;
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (firstParam) {
					sb.append("?");
					firstParam = false;
				} else {
					sb.append("&");
				}

				try {
					sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		return sb.toString();
	}

	private String doConnect(HttpRequestBase httpRequest) {
		return (String) executeRequest(httpRequest, true);
	}

	/**
	 * One pooled client is shared by all requests until it is released or the service closes. It
	 * keeps cookies with the standard spec and follows redirects for POST as well as GET.
	 */
	private void ensureClient() {
		if (client == null) {
			HttpClientBuilder clientBuilder = HttpClientBuilder.create();
			clientBuilder.setConnectionManager(new PoolingHttpClientConnectionManager());
			clientBuilder
					.setUserAgent("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");
			clientBuilder.setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build());
			clientBuilder.setRedirectStrategy(new LaxRedirectStrategy());
			client = clientBuilder.build();
		}
	}

	/** Mimic the discarding and resetting of connection pool stuff */
	private void releaseClient() {
		if (client != null) {
			try {
				client.close();
			} catch (Throwable e) {
				ServiceEnv.adminReport(e);
			}
			client = null;
		}
	}

	/**
	 * This ResponseHandler takes the given bytes from the Entity and stores them in the target file.
	 */
	static class FileDownloadResponseHandler implements ResponseHandler<File> {
		private final File target;
		private String requestUrl;

		public FileDownloadResponseHandler(File target, String requestUrl) {
			this.target = target;
			this.requestUrl = requestUrl;
		}

		@Override
		public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			int code = response.getStatusLine().getStatusCode();
			if (code != 200) {
				if (code == 404) {
					throw new FileUtil.NotFoundException(requestUrl + " not found");
				}
				String msg = InputStreamUtil.toString(response.getEntity().getContent()).trim();
				throw new RuntimeException("Failed with HTTP error code : " + code + " using " + requestUrl
						+ " content " + msg);
			} else {

				FileUtils.copyInputStreamToFile(response.getEntity().getContent(), target);
				return target;
			}
		}
	}

}
