/*
 * Builds HTML fragments by appending to a caller's StringBuilder: table rows, header rows,
 * fieldsets, links and headings. It also turns HTML into plain text with Jsoup, checks whether a
 * URL answers with anything other than 404, and picks a cut point inside HTML text. Row colors
 * alternate either through an explicit Boolean passed by the caller or through the per-thread
 * toggle, which the three-argument emitRow flips after each row.
 */
package eye.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlUtil {

	/**
	 * Groups thousands with commas and keeps at most two fraction digits.
	 */
	public static DecimalFormat format = new DecimalFormat("###,###,###,###,###.##");
	/**
	 * Per-thread row-color state; it starts empty and is set to true by the first emitRow on that
	 * thread.
	 */
	public static ThreadLocal<Boolean> toggle = new ThreadLocal();
	/**
	 * Markers in order of preference: the first one found in range is used, even when a later one
	 * lies closer to the midpoint.
	 */
	private static String CUT_POINT_STRINGS[] = {"<div></div>","</div>", "<h", "<br>", "<table>", "."};

	public static String convertToText(String s) {
		Document doc = Jsoup.parse(s);
		// text() returns the visible text with tags removed and whitespace collapsed.
		return doc.text();
	}
	/**
	 * builds an html table with one row per entry, alternating the row background color
	 *
	 * @param bandDescStringVector a list of strings (html notation) to display in Info table
	 * @return
	 */
	public static String createInfoTable(List<String> bandDescStringVector, List extra) {
		StringBuilder buf = new StringBuilder();
		boolean bgColorToggle = true;

		buf.append(" ") ;

		buf.append("<div><table cellspacing=0 cellpadding=5 border=0 width='100%''>") ;

		for (int rowCt = 0; rowCt < bandDescStringVector.size(); rowCt++) {
			// extra goes into the varargs as a single object, so every row gets one extra cell
			// holding ObjectUtil.format(extra). The first row uses the toggle-true color.
			emitRow(bandDescStringVector.get(rowCt), buf, bgColorToggle, extra);
			bgColorToggle = !bgColorToggle;
		}
		buf.append("</div></table>") ;
		buf.append("<p>&nbsp;</p>");
		buf.append("</html");
		return buf.toString();
	}
	public static void emitField(String label, Object val, StringBuilder s) {
		String html = "<fieldset class='field'> <legend>" + label + "</legend>" + ObjectUtil.format(val) + "</fieldset>";
		s.append(html);
	}
	public static void emitFieldsetLabel(String label, StringBuilder s) {
		// Opens a fieldset without closing it; the caller must append "</fieldset>" later.
		String html = "<fieldset><legend>" + label + "</legend>";
		s.append(html);
	}

	public static void emitRow(String label, String postfix, String bgcolor, StringBuilder buf, Object... vals) {
		if (label != null) {
			// "plot_" is removed and every underscore becomes a space. postfix, such as "%", is
			// added after each value.
			label = label.replace("plot_", "").replace("_", " ");
		}

		if (bgcolor == null) {
			buf.append("<tr><td>" + label + "</td>") ;
		} else {
			buf.append("<tr bgcolor=" + bgcolor + "><td>" + label + "</td>") ;
		}
		for (Object val : vals) {
			String v = ObjectUtil.format(val);
			buf.append(" <td>" + v + postfix + "</td>") ;
		}
		buf.append("</tr>") ;
	}
	public static void emitRow(String label, StringBuilder buf, Boolean toggle, Object... vals) {
		if (label != null) {
			label = label.replace("plot_", "");
			// Underscores are kept when the label holds a link, so the href is not altered.
			if (!label.contains("<a ")) {
				label = label.replace("_", " ");
			}
		}

		// A null toggle gives no color, true gives #DEF0DA and false gives #D5E8E8.
		if (toggle == null) {
			buf.append("<tr><td>" + label + "</td>") ;
		} else if (toggle) {
			buf.append("<tr bgcolor=#DEF0DA><td>" + label + "</td>") ;
		} else {
			buf.append("<tr bgcolor=#D5E8E8><td>" + label + "</td>") ;
		}
		if (vals != null) {
			for (Object val : vals) {
				String v = ObjectUtil.format(val);
				buf.append(" <td>" + v + "</td>") ;
			}
		}
		buf.append("</tr>") ;
	}

	public static void emitRow(String label, StringBuilder buf, Object... vals) {
		Boolean t = toggle.get();
		if (t == null) {
			t = true;
			toggle.set(t);
		}
		emitRow(label, buf, t, vals);
		// Stores the opposite value, so consecutive calls on one thread alternate colors, and the
		// state carries over into the next table built on that thread.
		toggle.set(!t);
	}
	public static void emitTableHeader(StringBuilder buf, Object... names) {
		// The empty first cell sits above the label column. Null names are skipped, so later
		// headers move left, and the table is left open.
		buf.append("<table width=100%><tr><td/>") ;
		for (Object name : names) {
			if (name != null) {
				String v = ObjectUtil.format(name);
				buf.append("<td><b>" + v + "</b></td>") ;
			}
		}
		buf.append("</tr>") ;
	}
	public static String emitUrl(String url) {
		return "<a href='" + url + "'>" + url + "</a>";
	}
	public static boolean exists(String URLName){
		try {
			HttpURLConnection con =
					(HttpURLConnection) new URL(URLName).openConnection();
			// Any response other than 404, a 500 included, counts as existing; any exception, such
			// as a malformed URL or a failed connection, gives false.
			return (con.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND);
		}
		catch (Exception e) {
		   return false;
		}
	}
	public static void h1(String s, StringBuilder b) {
		b.append("<h1>");
		b.append(s);
		b.append("</h1>");
	}
	public static void h2(String s, StringBuilder b) {
		b.append("<h2>");
		b.append(s);
		b.append("</h2>");
	}
	public static int indexOfCutPoint(String s, int start, int end) {
		// Takes the first marker found in [start, end). With start 0, end 100 and "</div>" at 10
		// and 40, the midpoint is 50 and 40 is returned. If the only hit is at 60, 60 is returned.
		// The index is where the marker begins.
		int midPt = (start + end) / 2;
		int ix = -1;
		for (String cutString : CUT_POINT_STRINGS) {
			ix = s.indexOf(cutString, start);
			if (ix != -1 && ix < end) {
				// advance to the last occurrence that is still at or before the midpoint
				int ix2 = ix;
				boolean stillLooking = true;
				while (stillLooking) {
					ix2 = s.indexOf(cutString, ix2+1);
					if (ix2 != -1 && ix2 <= midPt) {
						ix = ix2;
					} else {
						stillLooking = false;
					}
				}
				return ix;
			}
		}
		return -1;
	}
}
