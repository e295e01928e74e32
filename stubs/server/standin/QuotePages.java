package standin;

import eye.transfer.EyeTable;

/**
 * Stand-in for the quote hosts RealTimePriceService reads (-Dquote.url): under one base, the Yahoo,
 * Motley Fool CAPS, MarketWatch and WSJ quote page paths, each in the shape its scraper reads, priced
 * at the stand-in's last held close. A symbol the stand-in holds no price for gets each site's page
 * without a quote.
 */
class QuotePages {
	static final String BASE = "/quotes/";
	private final Store store;

	QuotePages(Store store) {
		this.store = store;
	}

	/** quote/SYM, Ticker/SYM.aspx, investing/stock/SYM or market-data/quotes/SYM */
	String page(String path) {
		String symbol = path.substring(path.lastIndexOf('/') + 1).replace(".aspx", "");
		Double close = lastClose(symbol.replace('-', '.'));
		String body;
		if (path.startsWith("quote/"))
			body = close == null ? "<p>Symbols similar to '" + symbol + "'</p>"
					: "<script>root.App.main = {\"context\":{\"quoteData\":{\"" + symbol + "\":{\"symbol\":\"" + symbol
							+ "\",\"regularMarketPrice\":{\"raw\":" + close + ",\"fmt\":\"" + close + "\"},\"exchange\":\"NMS\"}}}};"
							+ "</script><script></script>";
		else if (path.startsWith("Ticker/"))
			body = close == null ? "<p>No ticker " + symbol + "</p>"
					: "<table><tr><th>Current Price</th><td>$" + close + "</td></tr></table>";
		else if (path.startsWith("investing/stock/"))
			body = close == null ? "<p>No quote for " + symbol + "</p>"
					: "<script type=\"application/ld+json\">{\"@context\":\"http://schema.org\",\"@type\":\"Intangible/FinancialQuote\","
							+ "\"tickerSymbol\":\"" + symbol + "\",\"price\":\"" + close + "\",\"priceCurrency\":\"USD\"}</script>";
		else if (path.startsWith("market-data/quotes/"))
			body = close == null ? "<p>" + symbol + " does not match any company symbol. Please try again.</p>"
					: "<script>window.__STATE__ = {\"CompositeTrading\":{\"Last\":{\"Price\":{\"Iso\":\"USD\",\"Value\":" + close
							+ "}}}};</script>";
		else
			throw new PlayServer.Reply(404, "No quote page " + path);
		return "<html><body>" + body + "</body></html>";
	}

	/** the close of the latest day held for the symbol's ticker, or null */
	private Double lastClose(String symbol) {
		synchronized (store) {
			EyeTable tickers = (EyeTable) store.data.require("tickers");
			String id = null;
			for (int i = 0; i < tickers.getRowCount(); i++)
				if (symbol.equalsIgnoreCase((String) tickers.getValueAt(i, "Ticker")))
					id = (String) tickers.getValueAt(i, "id");
			return id == null || store.prices.closes(id).isEmpty() ? null : store.prices.closes(id).lastEntry().getValue();
		}
	}
}
