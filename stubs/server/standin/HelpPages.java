package standin;

import eye.transfer.EyeRecord;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the wiki's help pages (-Dwiki.url=http://localhost:<port>/wiki/): a dock's help key
 * names its page in the `help` of the stand-in's data; `internalhelpindex` lists them all. In a
 * page's text, {walkthroughs} and {play} become this server's walkthrough and play addresses.
 */
class HelpPages {
	static final String BASE = "/wiki/";
	private final Store store;

	HelpPages(Store store) {
		this.store = store;
	}

	String page(String path, HttpExchange exchange) {
		EyeRecord help = (EyeRecord) store.data.require("help");
		String key = URLDecoder.decode(path, StandardCharsets.UTF_8);
		StringBuilder html = new StringBuilder("<html><body>");
		if (key.equals("internalhelpindex")) {
			html.append("<h1>Help</h1><ul>");
			for (Map.Entry<String, Object> e : help.getEntries())
				html.append("<li><a href='" + e.getKey() + "'>" + e.getKey() + "</a></li>");
			html.append("</ul>");
		} else if (help.get(key) != null) {
			String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
			html.append("<h1>" + key + "</h1>" + ((String) help.get(key)).replace("{walkthroughs}", host + DocPages.WALKTHROUGHS)
					.replace("{play}", host + PlayServer.PLAY));
		} else
			throw new PlayServer.Reply(404, "No help page " + key);
		return html.append("</body></html>").toString();
	}
}
