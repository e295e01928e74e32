package standin;

import eye.transfer.EyeRecord;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Docs documents the client reads as wizards: the tips document (-Dtips.url)
 * and walkthroughs, built from the `documents` of the stand-in's data in the shape of a Docs html
 * export: an `<h2>` per section, its items in `<ol>` lists whose class ends in the nesting level
 * (a nested list follows its parent list), and the tables of extra documents and replacements.
 */
class DocPages {
	static final String DOCS = "/docs.google.com/", WALKTHROUGHS = "/walkthrough.docs.google.com/";
	private final Store store;

	DocPages(Store store) {
		this.store = store;
	}

	/** document/d/NAME/export */
	String page(String path) {
		String[] parts = path.split("/");
		EyeRecord doc = parts.length == 4 && parts[3].equals("export")
				? (EyeRecord) ((EyeRecord) store.data.require("documents")).get(parts[2]) : null;
		if (doc == null)
			throw new PlayServer.Reply(404, "No document " + path);
		StringBuilder html = new StringBuilder("<html><body>");
		EyeRecord replacements = (EyeRecord) doc.get("replacements");
		if (replacements != null) {
			html.append("<table><tr><td>Document</td><td>Run</td></tr></table><table><tr><td>Key</td><td>Value</td></tr>");
			for (Map.Entry<String, Object> e : replacements.getEntries())
				html.append("<tr><td>" + e.getKey() + "</td><td>" + e.getValue() + "</td></tr>");
			html.append("</table>");
		}
		for (Object o : (List<?>) doc.require("sections")) {
			EyeRecord section = (EyeRecord) o;
			html.append("<h2>" + section.getLabel() + "</h2>");
			list(html, (List<?>) section.require("items"), 0);
		}
		return html.append("</body></html>").toString();
	}

	/** the items as lists of the level; a list among them is a nested list after its parent's */
	private static void list(StringBuilder html, List<?> items, int level) {
		boolean open = false;
		for (Object item : items) {
			if (item instanceof List) {
				if (open)
					html.append("</ol>");
				open = false;
				list(html, (List<?>) item, level + 1);
				continue;
			}
			if (!open)
				html.append("<ol class=\"lst-kix-" + level + "\">");
			open = true;
			html.append("<li>" + item + "</li>");
		}
		if (open)
			html.append("</ol>");
	}
}
