/*
 * Sends authenticated GET and PUT requests to a configured server through Apache HttpClient and
 * turns the replies into text or records. Query addresses are built from name/value pairs, and the
 * user name and encrypted password go into request headers. The main request method runs the call,
 * retries on socket errors and on certain status codes, and maps failures to user-facing
 * exceptions or to an interrupt when work was canceled. Requests in flight are tracked in a shared
 * set and in the per-thread registry so that a cancel can abort them all. The clients must be
 * built by init before any request is made.
 */
package eye.transfer;

import eye.EyeConstants;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.EncryptUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.config.RequestConfig.Builder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.yaml.snakeyaml.util.UriEncoder;

public abstract class HttpConnectionService extends ConnectionService {
   public static final int UNEXPECTED_USER_ERROR = 418;
   public static final int UNEXPECTED_ERROR = 417;
   public static final int EXPECTED_ERROR = 411;
   public static final int LOGIN_ERROR = 410;
   public static final int TIMEOUT_ERROR = 503;
   public static final int TRY_AGAIN_ERROR = 510;
   public static final int BAD_GATEWAY = 502;
   /** A backdoor for skipping the UI thread assertion once. */
   public static boolean SUPRESS_EVENT_THREAD_WARNING;
   /** A backdoor to supress using the proxy. */
   public static boolean SKIP_PROXY;

   /**
    * Reads the arguments as name, value pairs, so the count must be even. Pairs with a null value
    * are dropped. Enums become their name, dates use the server date format, and anything else
    * uses toString.
    */
   public static Map<String, String> createParams(Object... params) {
      Map<String, String> result = new HashMap<>();
      if (params != null) {
         for (int i = 0; i < params.length; i = i + 2) {
            String name = (String) params[i];
            Object object = params[i + 1];
            if (object != null) {
               String value;
               if (object instanceof Enum) {
                  value = ((Enum<?>) object).name();

               } else if (object instanceof Date) {
                  value = DateUtil.serverFormat.format(object);
               } else {
                  value = object.toString();
               }

               result.put(name, value);
            }
         }
      }
      return result;
   }

   public static HttpConnectionService get() {
      return (HttpConnectionService) ServiceEnv.get().ensureConnectionService();
   }

   /**
    * Takes the last path segment before any query string. For example,
    * ".../ContentControl/update?x=1" gives "update", which contains "update", so the segment
    * before "Control" is lower-cased and prefixed to give "content-update".
    */
   public static String getAction(String url) {
      int i = url.lastIndexOf("/") + 1;
      int j = url.indexOf("?");
      String action = url.substring(i, j = j == -1 ? url.length() : j);
      if (action.contains("update")) {
         int index = url.indexOf("Control");
         if (index != -1) {
            i = url.substring(0, index).lastIndexOf("/") + 1;
            action = url.substring(i, index).toLowerCase() + "-" + action;
         }
      }
      return action;
   }

   /**
    * Requests in flight. It is synchronized because cancel iterates it while request threads add
    * and remove entries.
    */
   private final Set<HttpRequestBase> current = Collections.synchronizedSet(new HashSet<>());
   private CloseableHttpClient client;
   /**
    * Client that has a proxy
    */
   private CloseableHttpClient proxyClient;
   private CloseableHttpClient adhdClient;
   /**
    * Set during a cancel and reset later on the service executor; while it is set, new requests
    * are refused.
    */
   private boolean canceling;
   public String cachingDir;
   private PoolingHttpClientConnectionManager pool;
   public HttpHost proxy;

   public HttpConnectionService() {
      globalService = true;
   }

   /**
    * Aborts every tracked request under the set's lock so that no request is added or removed
    * partway through. The flag is cleared by a submitted task rather than inline, so calls that
    * are still unwinding from the abort see canceling and raise an interrupt.
    */
   @Override
   public void cancel() {
      assert !canceling;
      canceling = true;
      synchronized (current) {
         for (HttpRequestBase request : current) {
            request.abort();
            HttpRequestRegistry.removeCall();
         }
         current.clear();
      }

      ServiceEnv.submit(() -> canceling = false);
   }

   @Override
   public EyeRecord get(String address, Map<String, String> params) {
      return connect(address, null, Type.get, params);
   }

   public EyeRecord get(String address, Object... params) {
      return get(address, createParams(params));
   }

   public String getAdmin(boolean world, String address, Object... params) {
      return connectBody(getAdminPath(world) + address, null, Type.get, createParams(params));
   }

   public String getHtml(String address, Object... params) {
      return connectBody(address, null, Type.get, createParams(params));
   }

   @Override
   public EyeRecord put(String address, String body, Map<String, String> params) {
      return connect(address, body, Type.put, params);
   }

   protected void addAuthSettings(Map<String, String> params) {
      if (getAuthService().superAdminMode) {
         params.put("superAdminMode", "true");
      }

      if (getAuthService().useDebugData) {
         params.put("debug-data", "true");
      }
   }

   /** the credentials go in the request's headers, out of the address that is logged and shown */
   private void setCredentials(HttpRequestBase request) {
      request.setHeader("userName", UriEncoder.encode(getUserName()));
      request.setHeader("password", EncryptUtil.encrypt(getPassword()));
   }

   /**
    * Must be paired with removeRequest in a finally block, or aborted requests stay in the set and
    * in the registry.
    */
   protected void addRequest(HttpRequestBase request) {
      assert !canceling;
      current.add(request);
      HttpRequestRegistry.addCall(request);
   }

   /**
    * The address already contains its query string. The retries value counts earlier attempts and
    * controls both the backoff and the retry limits. For example, a 502 at retries 0 through 3
    * sleeps and calls again, and a 502 at retries 4 throws, so at most five calls are made.
    */
   protected final String callConnect(String address, String body, Type type, Map<String, String> params,
                                      int retries) {
      CloseableHttpClient client = this.client;
      // The proxy client is used only for localhost addresses without "World". It exists only if
      // the proxy was set before init.
      if (proxy != null && !SKIP_PROXY) {
         if (address.contains("localhost") && !address.contains("World")) {
            Log.warning("Using Proxy Client");
            client = proxyClient;
         }
      }

      if (SUPRESS_EVENT_THREAD_WARNING) {
         SUPRESS_EVENT_THREAD_WARNING = false;
      } else {
         assert ServiceEnv.assertNotUIThread();
      }
      if (Log.isConfig("server")) {
         Log.config("Request:" + address + "args:" + params, "server");
      }
      // Checked after the flag is read but before the request is registered, so a cancel already
      // under way refuses new work.
      if (canceling) {
         Log.config("If I'm canceling all requests, I should not be adding a new one", "server");
         throw new Interupt();
      }
      // Captured before the call and compared again in the catch block to detect that the context
      // changed while the request was running.
      int contextHash = getContextHash();

      CloseableHttpResponse response = null;
      try {
         String action = getAction(address);

         ready();

         String requestText = body != null ? body : "No Content\n";
         try {
            // Each action's latest request body is saved under a file named after the action, for
            // example "content-update_request.yaml.txt".
            Log.save(action + "_request.yaml.txt", requestText, "server");

         } catch (Exception e1) {
            Log.warning("Could not save last request", e1);
            Log.warning("#######Begin Request ############\n" + requestText + "\n" + "############## End Request##########");
         }
         Log.fine(requestText, "server");

         if (type == Type.get) {
            HttpGet get = new HttpGet(address);
            setCredentials(get);
            addRequest(get);
            StopWatch stopWatch = new StopWatch("execute", false);
            try {
               response = client.execute(get);
            } finally {
               stopWatch.report("response");
               removeRequest(get);
            }
         } else {
            HttpPut put = new HttpPut(address);
            setCredentials(put);
            put.setEntity(new StringEntity(body, Charset.forName("utf-8")));
            addRequest(put);
            try {
               HttpRequestRegistry.addCall(put);
               response = client.execute(put);
            } catch (Throwable exc) {
               if (exc instanceof Interupt) {
                  throw (Interupt) exc;
               }
               if (isProbablyCanceled(contextHash, put)) {
                  Log.config("Is probably canceled, so silently aborting", "server");
                  throw new Interupt(exc);
               }
               boolean socketException = false;
               @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
               Throwable t = exc;
               // Walks the cause chain looking for a socket error, stopping at an interrupt. Only
               // a socket error earns one immediate retry without backoff.
               while (t != null && !(t instanceof Interupt)) {
                  if (t instanceof SocketException) {
                     socketException = true;
                     break;
                  }
                  t = t.getCause();
               }
               if (socketException) {
                  Log.warning("Retrying due to socket exception:" + address);
                  try {
                     if (response != null) {
                        response.close();
                     }
                     response = client.execute(put);
                  } catch (Exception e2) {
                     if (isProbablyCanceled(contextHash, put)) {
                        throw new Interupt(e2);
                     }
                     throw e2;
                  }
               } else {
                  // Interrupted I/O is logged at config level only. Any other failure is reported
                  // to the user before it is turned into an interrupt.
                  if (exc instanceof InterruptedIOException || exc instanceof InterruptedException) {
                     Log.config(exc, "control.flow");
                  } else {
                     onThrowable(new UserException("While asking for " + address, exc));
                  }
                  throw new Interupt(exc);
               }
            } finally {
               removeRequest(put);
            }

         }

         String result = EntityUtils.toString(response.getEntity(), Charset.forName("utf-8")).trim();

         int statusCode = response.getStatusLine().getStatusCode();
         // Any status above 200 is treated as a failure, not only 4xx and 5xx.
         if (statusCode > 200) {
            if (statusCode == UNEXPECTED_ERROR) {
               throw new UserException("Sorry, the server took a nap, please try again in a minute...", false);
            }
            if (statusCode == EXPECTED_ERROR) {
               throw new UserException(result, true);
            }

            if (statusCode == UNEXPECTED_USER_ERROR) {
               throw new UserException(result, false);
            }

            if (statusCode == BAD_GATEWAY) {
               if (retries > 3) {
                  Log.warning("Got Bad GateWay");
                  throw new ConnectException();
               }
               return tryAgain(address, body, type, params, retries);
            }

            // The backoff doubles on each try, so the attempt at retries 10 waits 2^10 * 500 =
            // 512000 ms before the last call.
            if (statusCode == TRY_AGAIN_ERROR) {
               if (retries > 10) {
                  throw new UserException(result, true);
               }
               return tryAgain(address, body, type, params, retries);
            }

            // The stored login is cleared before the LoginEx is thrown.
            if (statusCode == LOGIN_ERROR) {
               AuthService.get().clear();
               Log.warning("Got 410 from server");
               throw new LoginEx(result);
            }
            if (statusCode == 404) {
               throw new UserException("<HTML> We're very sorry, our server could not find the page you were looking for:<br> path:" + address + "<br>" + StringUtil.cutOff(result, 300), false);
            }

            Log.warning(address + " caused user exception:" + result, "server");

            if (StringUtil.isEmpty(result)) {
               result = "status code:" + statusCode;
            }
            // An HTML error page is cut down to its header block when that block exists past
            // position 0. Otherwise any page containing "<html>" is reduced to its plain text for
            // the log.
            int index = result.indexOf("<div id=\"header\" class=\"block\">");

            if (index > 0) {
               throw new UserException("<HTML>" + result.substring(index), false);
            }
            if (result.contains("<html>")) {
               try {
                  result = Jsoup.parse(result).text();
               } catch (Throwable t) {
                  result = "";
               }
            }

            Log.warning("status code:" + statusCode + "\n" + result);

            // The ConnectException lands in the outer catch, which shows the server-down page.
            throw new ConnectException();
         }
         Log.save(action + "_response.yaml.txt", result, "server");

         return result;
      } catch (Throwable e) {

         // A cancel or a context change turns any failure, including a user error, into a silent
         // interrupt.
         if (canceling || contextHash != getContextHash()) {
            throw new Interupt(e);
         }

         if (e instanceof ConnectException || e instanceof HttpHostConnectException || e instanceof UnknownHostException) {
            String html = null;
            try {
               // Fetches an HTML notice from the download location, which can be overridden with
               // the download.url system property. If that fetch also fails, a plain connectivity
               // message is shown instead.
               html = FetchService.get().getDoc(System.getProperty("download.url", "http://download.service.example/messages/") + "server-down.html").body().html();
            } catch (Throwable e2) {
               throw new UserException("Your internet connection cannot reach us. If you can browse to www.service.example, then you might be having firewall issues", false);
            }
            Log.severe(getType() + " failed to connect to " + address + "\n");
            throw new UserException("<HTML>" + html, false);
         } else if (e instanceof UserException) {
            throw (UserException) e;
         } else if (e instanceof Interupt) {
            throw (Interupt) e;
         } else if (e instanceof OutOfMemoryError) {
            throw (OutOfMemoryError) e;
         } else {
            // Unknown failures are wrapped with the address, while OutOfMemoryError is passed
            // through unchanged.
            throw new UserException("Sorry, we are having trouble connecting to our server.\n Path:" + address, e);
         }

      } finally {
         try {
            // Runs on every path, including retries, which have already closed their own
            // responses. Close errors are only logged.
            if (response != null) {
               response.close();
            }
         } catch (Throwable t) {
            Log.config(t, "control.flow");
         }
      }
   }

   /** the credentials go in the request's headers (setCredentials), out of the address that is logged and shown */
   protected String computeAddress(String address, Map<String, String> params) {
      // This mutates the caller's map, so the auth flags also reach callConnect's log line.
      // Parameter order follows HashMap iteration. Only the values are URI-encoded, not the names.
      addAuthSettings(params);

      StringBuilder sb = new StringBuilder();

      sb.append(getAddress()).append(address);

      boolean first = true;
      for (Entry<String, String> entry : params.entrySet()) {
         if (first) {
            sb.append("?");
            first = false;
         } else {
            sb.append("&");
         }
         sb.append(entry.getKey() + "=" + UriEncoder.encode(entry.getValue()));
      }
      return sb.toString();
   }

   protected EyeRecord connect(String address, String body, Type type, Map<String, String> params) {
      String result = connectBody(address, body, type, params);
      return getYaml().loadRecord(result);
   }

   /**
    * A null params map is replaced with an empty one. A missing user name or password fails with a
    * LoginEx before any network call is made.
    */
   protected String connectBody(String address, String body, Type type, Map<String, String> params) {

      assert StringUtil.notEmpty(getAddress());

      if (params == null) {
         params = new HashMap<>();
      }
      if (StringUtil.isEmpty(getUserName()) || StringUtil.isEmpty(getPassword())) {
         throw new LoginEx(null);
      }

      return callConnect(computeAddress(address, params), body, type, params, 0);
   }

   @Override
   protected void doClose() {
      // Each close failure is logged at config level and not rethrown, so closing never fails the
      // caller.
      super.doClose();
      try {

         if (client != null) {
            client.close();
            client = null;
         }
         if (adhdClient != null) {
            adhdClient.close();
            adhdClient = null;
         }
         if (pool != null) {
            pool.shutdown();
            pool = null;

         }
      } catch (Throwable e) {
         Log.config(e, "control.flow");
      }
   }

   protected String getAdminPath(boolean world) {
      if (world) {
         return "AdminWorld/";
      }
      return "AdminContentControl/";
   }

   /**
    * Returns a constant here, so the context-change check in callConnect only fires when an
    * override returns differing values.
    */
   protected int getContextHash() {
      return 0;
   }

   @Override
   protected void init() {
      super.init();

      HttpClientBuilder builder = HttpClientBuilder.create();

      // Pooled connections live for at most one hour. Each route gets 10 connections, and the
      // builder caps the total at 30.
      pool = new PoolingHttpClientConnectionManager(1, TimeUnit.HOURS);
      pool.setDefaultMaxPerRoute(10);
      int hr = 100000000;
      // Cookies are ignored
      Builder rb = RequestConfig.custom().setConnectionRequestTimeout(hr).setConnectTimeout(hr).setSocketTimeout(hr).setConnectionRequestTimeout(hr).setCookieSpec(CookieSpecs.IGNORE_COOKIES);
      builder.setConnectionManager(pool);
      builder.setDefaultRequestConfig(rb.build());
      builder.setMaxConnPerRoute(10);
      builder.setMaxConnTotal(30);
      builder.setConnectionTimeToLive(1, TimeUnit.HOURS);
      builder.setUserAgent("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");

      client = builder.build();
      // Built from the same builder after the plain client, so it shares the pool and the request
      // settings.
      if (proxy!=null){
         proxyClient=builder.setProxy(proxy).build();
      }
      cachingDir = FileUtil.ensureDir(EyeConstants.getEqDir() + "/data").getAbsolutePath() + "/";
   }

   /**
    * Always false here, so failed PUTs are only treated as canceled when an override says so.
    */
   protected boolean isProbablyCanceled(int contextHash, HttpPut put) {
      return false;
   }

   protected void removeRequest(HttpRequestBase request) {
      current.remove(request);
      HttpRequestRegistry.removeCall();
   }

   protected String tryAgain(String address, String body, Type type, Map<String, String> params, int retries)
         throws InterruptedException {
      try {
         // Waits 500 ms times 2^retries, giving 500, 1000, 2000 and 4000 ms for retries 0 through
         // 3. An interrupted sleep becomes an Interupt.
         Thread.sleep((int) Math.pow(2, retries) * 500);
      } catch (Throwable e) {
         Log.config("Canceled by someone else", e, "control.flow");
         throw new Interupt();
      }
      return callConnect(address, body, type, params, ++retries);
   }

   public enum Type {
      put, get
   }
}
