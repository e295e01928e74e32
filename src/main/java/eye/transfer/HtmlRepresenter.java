package eye.transfer;

import eye.EyeConstants;
import eye.data.stock.StockData;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.FileUtil;
import eye.util.JSoupUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A utility for building rich html documents - including css and tables.
 */
public class HtmlRepresenter {
	private static final String CSS_TOKEN = "THIS_IS_REPLACED_BY_REAL_CSS";
	public static boolean DEBUG = false;
	EyeTable source;
	private final Document doc;

	/**
	 * Passed to createCss to decide whether the 14px base font is run through Sizes.scale.
	 */
	private boolean addScale;
	/**
	 * Used by formatCell for every data cell, so assigning a subclass changes all later table
	 * output.
	 */
	public EyeTableFormatter formatter = new EyeTableFormatter();

	/**
	 * Receives content from append(CharSequence), null-id appends and both insert methods until
	 * setTarget changes it.
	 */
	private Element target;

	public HtmlRepresenter() {
		this("default");
	}

	public HtmlRepresenter(Document doc, boolean scale) {
		this.doc = doc;
		addScale = scale;

		// The token is inserted now so that toHtml can substitute CSS at render time, using the
		// addScale value current at that moment.
		Element style = elem("style");
		style.html(CSS_TOKEN);
		doc.head().appendChild(style);
		target = doc.body();
	}

	public HtmlRepresenter(String resourceBase) {
		this(resourceBase, defaultAddScale());
	}

	public HtmlRepresenter(String resourceBase, boolean scale) {
		// For example, a base of "default" loads the resource "default.story.html".
		this(Jsoup.parse(StockData.getResource(resourceBase + ".story.html")), scale);
	}

	private static boolean defaultAddScale() {
		return ServiceEnv.get().isRunningUI();
	}

	public void append(CharSequence cs) {
		target.append(cs.toString());
	}

	/**
	 * A null id appends to the target; otherwise the element must exist, and a missing id trips
	 * the assert only when assertions are enabled.
	 */
	public void append(Element elem, String id) {
		if (id == null) {
			target.appendChild(elem);
		} else {
			Element e = doc.getElementById(id);
			assert e != null : id + " should be in " + doc;
			e.appendChild(elem);
		}

	}

	public Element append(EyeTable source) {
		return append(source, (String) null);
	}

	/**
	 * Fills e with a table whose first row holds the column handles; a column description with
	 * content is added as a tooltip span inside that header cell.
	 */
	public Element append(EyeTable source, Element e) {
		this.source = source;
		Element table = elem("table");
		table.addClass("zebra");

		e.addClass("data-table");
		e.appendChild(table);

		Element tbody = table.appendElement("tbody");
		Element hdrRow = tbody.appendElement("tr");

		// append ROW
		for (int col = 0; col < source.getColumnCount(); col++) {
			String colName = source.getColumnNames().get(col);

			String colword = getHtmlHandle(source, col);
			String html = "<th class=tooltip>" + colword;
			String compute = source.getColumnDescription(colName);
			if (StringUtil.hasContent(compute)) {
				String tipHtml = "<span class=tooltiptext>" + compute + "</span>";
				html = html + tipHtml;
			}

			hdrRow.append(html + "</th>");
		}
		// per row
		for (int row = 0; row < source.getRowCount(); row++) {
			Element tr = tbody.appendElement("tr");
			// hover 'at a glance' text
			Object firstCol = source.getValueAt(row, 0);
			// A string first cell whose text contains title='...' provides the row's hover text.
			if (firstCol instanceof String && ((String) firstCol).contains("title='")) {
				String firstColStr = (String) firstCol;

				String tag = "title='";
				// For a first cell "X title='Big' y", iTitle points just past the tag, and the
				// substring up to the next quote gives "Big"; with no closing quote, indexOf
				// returns -1 and substring throws.
				int iTitle = firstColStr.indexOf(tag) + tag.length();
				tr.attr("title", firstColStr.substring(iTitle, firstColStr.indexOf("'", iTitle)));
			}
			for (int col = 0; col < source.getColumnCount(); col++) {
				tr.append(formatCell(source, row, col));
			}
		}
		return table;
	}

	public Element append(EyeTable source, String id) {
		this.source = source;
		elem("table").addClass("zebra");
		Element e;
		// An unknown id fails the assert when assertions are enabled; otherwise a new div is
		// appended to the target as a fallback.
		if (id != null) {
			e = doc.getElementById(id);
			if (e == null) {
				assert false : id + " should be a known id";
				e = doc.createElement("div");
				target.appendChild(e);
			}
		} else {
			e = doc.createElement("div");
			target.appendChild(e);
		}

		return append(source, e);
	}

	public void append(String html, String id) {
		doc.getElementById(id).append(html);
	}

	public void appendAsKeyValueSet(String id, EyeTable... tables) {
		append(formatAsKeyValueMap(tables), id);
	}

	public Element elem(String tagname) {
		return doc.createElement(tagname);
	}

	public Element elem(String tagname, String className) {
		Element e = elem(tagname);
		e.attr("class", className);

		return e;
	}

	/**
	 * We look for metadata about the column - 2 approaches! LABEL, then toname
	 */
	public String getHtmlHandle(EyeTable table, int col) {
		String label = table.getLabel(col);
		if (label != null) {
			return label;
		}

		String name = table.getName(col);
		String handle = JSoupUtil.toText(name);
		EyeTableUtil.getNameAsLabel(name);
		if (handle.length() < 10) {
			handle = "<nobr>" + handle + " </nobr>";
		}
		return handle;
	}

	public void h1(String string) {
		append("<h1>" + string + "</h1>");
	}

	public void h2(String string) {
		append("<h2>" + string + "</h2>");
	}

	/**
	 * Places a styled div at child index pos of the target and then builds the table inside it.
	 */
	public Element insert(EyeTable t, int pos, String styleAttr) {
		Element div = doc.createElement("div");
		div.attr("style", styleAttr);
		target.insertChildren(pos, ListUtil.create(div));
		return append(t, div);
	}

	/** TODO: allow element to be passed for insertion position, rather linearly insert */

	/** assumes style exists for div */
	public void insert(String string) {
		// Index 0 makes this content appear before everything already in the target.
		Element div = doc.createElement("div");
		div.html(string);
		target.insertChildren(0, div);
	}

	/** Set the target for future append operations ( until changed again) */
	public void setTarget(Element target) {
		this.target = target;
	}

	/**
	 * Every call appends one more style element, so calling it twice puts the CSS into the head
	 * twice.
	 */
	public Document toDoc() {
		Element style = elem("style");
		String css = createCss(addScale);
		style.html(css);
		doc.head().appendChild(style);
		if (DEBUG) {
			File tempFilename = new File(EyeConstants.getEqDir() + "./temp.html");
			FileUtil.save(tempFilename, doc.html());
			Log.warning("Saved temporary html in " + tempFilename.getAbsolutePath());
		}
		return doc;

	}

	/**
	 * Substitution is done on a copy of the markup, so the document keeps its token and repeated
	 * calls give the same result.
	 */
	public String toHtml() {
		String html = doc.toString();
		html = html.replace(CSS_TOKEN, createCss(addScale));

		if (DEBUG) {
			File tempFilename = new File(EyeConstants.getEqDir() + "./temp.html");
			FileUtil.save(tempFilename, html);
			Log.warning("Saved temporary html in " + tempFilename.getAbsolutePath());
		}

		return html;
	}

	/**
	 * With ui false the result is table.css followed by "body{font-size:
	 * 14px!important;overflow:visible;}".
	 */
	protected String createCss(boolean ui) {
		String css = StockData.getResource("table.css");
		int scalingFactor = 14;
		if (ui) {
			scalingFactor = Sizes.scale(14);
		}
		String bodyCss = "body{font-size: " + scalingFactor + "px!important;overflow:visible;}";
		css = css + bodyCss;
		return css;
	}

	/**
	 * Formats the tables as a key-value set of info rather than a grid.
	 */
	private Element formatAsKeyValueMap(EyeTable... tables) {

		// Each column of each table becomes one row: its bold handle with an optional tooltip,
		// then the value from row 0 only.
		Element table = elem("table");
		table.addClass("zebra");
		Element tbody = table.appendElement("tbody");
		tbody.appendElement("tr").append("<th>&nbsp</th><th></th>");
		for (EyeTable eyeTable : tables) {
			for (int col = 0; col < eyeTable.getColumnCount(); col++) {
				String colword = getHtmlHandle(eyeTable, col);

				Element e = tbody.appendElement("tr");
				String html = "<td class=tooltip> <b>" + colword;

				String compute = eyeTable.getColumnDescription(col);
				if (StringUtil.hasContent(compute)) {
					String tipHtml = "<span class=tooltiptext>" + compute + "</span>";
					html = html + tipHtml;
				}

				e.append(html + "</b></td>");
				e.append(formatCell(eyeTable, 0, col));
			}
		}

		return table;
	}

	private String formatCell(EyeTable source, int row, int col) {
		return "<td>" + formatter.format(source, row, col) + "</td>";
	}

	/**
	 * override to customize/enhance the presentation of the data
	 */
	public static class EyeTableFormatter {
		/**
		 * Final so that every subclass renders null as an empty string; subclasses customise
		 * output through formatObject instead.
		 */
		public final String format(EyeTable source, int row, int col) {
			Object val = source.getValueAt(row, col);
			if (val == null) {
				return "";
			}

			return formatObject(source, val, row, col);
		}

		/*
		 * override to customize the formatting of individual objects
		 */
		protected String formatObject(EyeTable source, Object val, int row, int col) {
			// Any failure is reported to admin and shown inline as "error:" plus the message, so
			// one bad value does not abort the table.
			String html;
			try {
				if (source.getColumnTypes() == null) {
					html = ObjectUtil.format(val);
				} else {
					html = source.getColumnTypes().get(col).format(val);
				}
			} catch (Throwable e) {
				ServiceEnv.adminReport(e);
				html = "error:" + e.getMessage();
			}
			return html;
		}
	}

	/** Formats the first column as a ticker symbol with its company name */
	public static class TickerFormatter extends EyeTableFormatter {
		TickerFormatterData data = new TickerFormatterData(TickerService.get());

		/*
		 * override to customize the formatting of individual objects
		 */
		@Override
		public String formatObject(EyeTable source, Object val, int row, int col) {
			// Column 0 values are cast to String and looked up as ticker ids; an unknown id shows
			// "Missing ticker" followed directly by the value.
			String html = null;
			if (col == 0) {
				TickerService.Ticker ticker = data.tickerService.getTickerById((String) val);
				if (ticker == null) {
					html = "Missing ticker" + val;
				} else {
					html = ticker.getSymbol() + Styles.Fonts.s1(ticker.getCompany(), "#333333");
				}
			} else {
				html = super.formatObject(source, val, row, col);
			}

			return html;
		}

	}

}
