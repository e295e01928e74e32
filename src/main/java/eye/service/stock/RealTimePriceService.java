/*
 * Looks up a stock's current price by fetching a quote web page and cutting the number out of its
 * text with plain string searches, with one parser per quote source. getRealTimePrice tries the
 * source chosen by USE_YAHOO_AS_PRIMARY first and, when USE_FALLBACK allows, the other one; getAlt
 * instead chooses by whether the ticker is an ETF. Each parser fetches through fetch, which reads
 * the fetch service's cache instead of the network while USE_CACHE_DEBUG is set. Parse failures
 * pass through saveError, which stores the page and a stack trace under the realtimepricefailures
 * folder before throwing.
 */
package eye.service.stock;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RealTimePriceService extends EyeService {

  /**
   * Chooses which parser getRealTimePrice tries first; the other one serves as the fallback.
   */
  static public boolean USE_YAHOO_AS_PRIMARY = true;
  /**
   * When set, getRealTimePrice reaches a failing assert before the primary source, so the fallback
   * path runs; with assertions disabled it has no effect.
   */
  static boolean THROW_EXCEPTION_ON_PRIMARY = false;
  static public boolean USE_FALLBACK = true;
  static public boolean USE_CACHE_DEBUG = false;
  // when set to false, treats yahoo delayed quotes as real data
  public static boolean STRICT = false;

  public RealTimePriceService() {
    globalService = true;
  }

  public static RealTimePriceService get() {
    return ServiceUtil.requireService(RealTimePriceService.class);
  }

  @Override
  protected void init() {
  }

  /**
   * Dots become dashes, so BRK.B maps to quote/BRK-B. The quote.url system property replaces the
   * base URL here and in every other URL builder, so setting it points all sources at one host.
   */
  public static String getYahooUrl(String symbol) {
    symbol = symbol.replace('.', '-');
    return System.getProperty("quote.url", "https://finance.yahoo.com/") + "quote/" + symbol;
  }

  /**
   * ETFs are priced by getFool and everything else by getWallStreet; the symbol must resolve to a
   * ticker, since isETF is called on the result directly.
   */
  public double getAlt(String symbol) {
    TickerService.Ticker ticker = TickerService.get().getTickerBySymbol(symbol);
    if (ticker.isETF()) {
      return getFool(symbol);
    }
    return getWallStreet(symbol);
  }

  /**
   * Reads the text after the Current Price table header, from the first '>' after it to the next
   * '<'. For <th>Current Price</th><td>$1,234.50</td> that is $1,234.50, which getMoney turns into
   * 1234.5.
   */
  public double getFool(String symbol) {
    String text;
    String url = getFoolUrl(symbol);
    text = fetch(url);
    try {
      String findStr = "<th>Current Price</th>";
      int ind = text.indexOf(findStr);
      if (ind == -1) {
        throw new IllegalStateException("Cannot get real time price for " + symbol);
      }
      int start = text.indexOf(">", ind + findStr.length()) + 1;
      int end = text.indexOf("<", start);
      return getMoney(text.substring(start, end));
    }
    catch (Throwable e) {
      throw saveError(url, symbol, text, e);
    }
  }

  public String getFoolUrl(String symbol) {
    return System.getProperty("quote.url", "https://caps.fool.com/") + "Ticker/" + symbol + ".aspx";
  }

  public double getMarketWatch(String symbol) {
    String text = fetch(getMarketWatchUrl(symbol));
    String find = "\"@type\":\"Intangible/FinancialQuote";
    text = text.substring(text.indexOf(find));
    find = "\"price\":\"";
    int ind = text.indexOf(find) + find.length();
    int end = text.indexOf("\",", ind);
    return Double.parseDouble(text.substring(ind, end));
  }

  public String getMarketWatchUrl(String symbol) {
    return  System.getProperty("quote.url", "https://www.marketwatch.com/") + "investing/" + "stock" + "/" + symbol;
  }

  /**
   * Strips dollar signs and thousands commas and trims, so " $1,234.50 " becomes 1234.5; anything
   * still unparsable becomes a UserException carrying the original text and cause.
   */
  public double getMoney(String s) {
    String money = s.replace("$", "");
    money = money.replace(",", "");
    money = money.trim();
    try {
      return Double.parseDouble(money);
    }
    catch (Throwable e) {
      throw new UserException("Could not parse " + s + " as money", e);
    }
  }

  /**
   * Any primary failure, including the forced assert, lands in the catch: with USE_FALLBACK off it
   * is wrapped and thrown; otherwise UserException.rethrowIfExpected gets the first chance to
   * rethrow, and only if it returns is the error logged and the other source tried, whose own
   * failure propagates.
   */
  public double getRealTimePrice(String symbol) {
    try {
      if (THROW_EXCEPTION_ON_PRIMARY) {
        assert false: " fake exception for " + symbol;
      }
      if (USE_YAHOO_AS_PRIMARY) {
        return getYahoo(symbol);
      }
      else {
        return getFool(symbol);
      }
    }
    catch (Throwable e) {
      if (!USE_FALLBACK) {
        throw ExceptionUtil.wrap(e);
      }

      UserException.rethrowIfExpected(e);

      Log.warning(e);
      if (USE_YAHOO_AS_PRIMARY) {
        return getFool(symbol);
      }
      else {
        return getYahoo(symbol);
      }
    }
  }

  public double getRealTimePrice(TickerService.Ticker ticker) {
    if (ticker.isDelisted() || !ticker.isPrimary()) {
      throw new UserException(
              "Sorry, we don't have real time price data for " + ticker.toHandle(), true);
    }
    return getRealTimePrice(ticker.getSymbol());
  }

  public List<String> getUrlsFor(TickerService.Ticker ticker) {
    String symbol = ticker.getName();
    List<String> out = new ArrayList();

    out.add(getYahooUrl(symbol));
    out.add(getWallStreetUrl(symbol));
    out.add(getFoolUrl(symbol));

    return out;
  }

  /**
   * The no-match message becomes a UserException before parsing. Otherwise the price is the text
   * between "Value": after the CompositeTrading last-price key and the next '}', so "Value":187.3}
   * gives 187.3. Appending .html keeps the failure file suffix even for a dotted symbol: BRK.B
   * gives BRK.B.html and BRK.B.error.
   */
  public double getWallStreet(final String symbol) {
    String content, url = getWallStreetUrl(symbol);
    content = fetch(url);

    if (content.contains("does not match any company symbol. Please try again.")) {
      throw new UserException("Alt data feed does not contain " + symbol, false);
    }

    try {
      String s = "\"CompositeTrading\":{\"Last\":{\"Price\":";
      int start = content.indexOf(s);
      if (start != -1) {
        start = content.indexOf("Value\":", start) + "Value\":".length();
        int end = content.indexOf("}", start);
        return getMoney(content.substring(start, end));
      }
      else {
        throw new UserException("Real time Price not available for " + symbol, false);
      }
    }
    catch (Throwable e) {
      throw saveError(url + ".html", symbol, content, e);
    }
  }

  public String getWallStreetUrl(String symbol) {
    return System.getProperty("quote.url", "https://www.wsj.com/") + "market-data/quotes/" + symbol;
  }

  /**
   * Narrows the page step by step: to the "quoteData":{ block up to the next script boundary, then
   * to this symbol's entry, found as "SYM":{ or "symbol":"SYM" ignoring case with dots written as
   * dashes, then to whichever of regularMarketPrice and currentPrice comes first.
   */
  public double getYahoo(String symbol) {
    String url = getYahooUrl(symbol);
    String content = fetch(url);

    try {
      int ind = content.indexOf("\"quoteData\":{");
      if (ind == -1) {
        throw new UserException("Real time Price not available for " + symbol, false);
      }
      else if (ind == -1) {
        throw new UserException("Price not available for " + symbol, false);
      }
      int end = content.indexOf("</script><script>", ind);
      content = content.substring(ind, end);
      String dashedSymbol = symbol.replace('.', '-');
      ind = StringUtils.indexOfIgnoreCase(content, "\"" + dashedSymbol + "\":{");
      if (ind == -1) {
        ind = StringUtils.indexOfIgnoreCase(content, "\"symbol\":\"" + dashedSymbol + "\"");
      }
      if (ind == -1) {
        throw new UserException("Price not parsed for " + symbol, false);
      }
      content = content.substring(ind);
      int i1 = content.indexOf("\"regularMarketPrice\"");
      int i2 = content.indexOf("\"currentPrice\"");
      if (i1 == -1 && i2 == -1) {
        throw new UserException("Up to date Price not available for " + symbol, false);
      }

      if (i1 == -1) {
        ind = i2;
      }
      else if (i2 == -1) {
        ind = i1;
      }
      else {
        ind = Math.min(i2, i1);
      }

      if (ind == -1) {
        throw new UserException("Real time Price not available for " + symbol, false);
      }

      // The number is the text between :{"raw": and the next comma, so
      // "regularMarketPrice":{"raw":123.45,"fmt":"123.45"} yields 123.45.
      int start = content.indexOf(":{\"raw\":", ind) + ":{\"raw\":".length();
      end = content.indexOf(",", start);

      // Outside tests and only with STRICT on, a Delayed Quote source marker whose offset minus
      // the price's end is below 50 makes the price count as unavailable.
      if (!EyeInfo.TESTING && STRICT) {
        final String key = "\"quoteSourceName\":\"Delayed Quote\"";
        int delayed = content.indexOf(key);
        if (delayed != -1) {
          if (delayed - end < 50) {
            throw new UserException("Real time Price data is not available for " + symbol, true);
          }
        }
      }

      String res = content.substring(start, end);
      if (isDebug()) {
        debug(StringUtil.cutOff(content.substring(start - 300), 500));
      }
      try {
        return Double.parseDouble(res);
      } catch (Throwable e) {
        // A non-numeric raw value on a page whose exchange field contains YHD is reported as
        // unavailable data; any other parse error is wrapped and then saved by the outer catch.
        String exchange;
        String search = "\"exchange\"";
        exchange = StringUtil.substring(content, search, ",", true);
        if (exchange.contains("YHD")) {
          throw new UserException("Real time price data not availble for " + symbol, true);
        }
        throw ExceptionUtil.wrap(e);
      }
    }
    catch (Throwable e) {
      throw saveError(url, symbol, content, e);
    }
  }

  private String fetch(String url) {
    if (USE_CACHE_DEBUG) {
      return FetchService.get().getCached(url);
    }
    return FetchService.get().get(url);
  }

  /**
   * A UserException whose expected field is set is returned untouched and nothing is written.
   * Otherwise the page is saved under the last URL segment, with .html added when it has no dot,
   * next to an .error file holding the ticker handle, URL, message and stack trace;
   * Ticker/IBM.aspx gives IBM.aspx and IBM.error. That path ends by throwing an
   * IllegalStateException wrapping the cause instead of returning.
   */
  public RuntimeException saveError(String url, String symbol, String content, Throwable e) {
    if (e instanceof UserException && ((UserException)e).expected) {
      return (RuntimeException) e;
    }

    String page = StringUtil.getSuffix(url, "/");
    if (! page.contains(".")) {
      page = page + ".html";
    }

    File file = new File(EyeConstants.getEqDir() + "/realtimepricefailures/" + page);
    FileUtil.save(file, content);
    String filePrefix = page.substring(0, page.lastIndexOf("."));

    File errors = new File(EyeConstants.getEqDir() + "/realtimepricefailures/" + filePrefix + ".error");
    StringBuilder sb = new StringBuilder();
    if (symbol != null) {
      TickerService.Ticker ticker = TickerService.get().getTickerBySymbol(symbol);
      if (ticker != null) {
        sb.append(ticker.toHandle());
      } else {
        sb.append("Unregistered ticker:" + symbol);
      }
      sb.append("\n");
    }
    sb.append("url:" + url + "\n");
    sb.append("Message:" + e.getMessage());
    sb.append("\n\n----------------\n\n");
    sb.append(ExceptionUtil.toStringWithStackTrace(e));
    FileUtil.save(errors, sb.toString());

    try {
      Log.warning("Parse Error saved at " + file.getCanonicalPath());
    }
    catch (IOException e1) {
      throw ExceptionUtil.wrap(e1);
    }

    throw new IllegalStateException("Parse Error saved at " + file.getAbsolutePath(), e);
  }
}
