/*
 * Builds HTML for a record's tear sheet from a map of its values. emitTearSheet first writes red
 * and green flag tables from the map's plot-red_ and plot-green_ entries. It then copies the
 * pattern text, replacing detail tokens with formatted map values. checkForTitle looks up a
 * pick-filter node's description and caches it per key, keeping an empty string for unknown keys.
 */
package eye.client.service.stock;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.NameInfo;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeType;
import eye.util.EyeMap;
import eye.util.ObjectUtil;
import eye.util.logging.Log;
import eye.vodel.term.TermVodel;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Generates "tear sheet" HTML.
 */
public class TearSheetService extends EyeService {

	HashMap<String, String> cached = new HashMap<String, String>();

	/**
	 * Green and red flag tables go side by side in one row, and each cell also closes the inner
	 * table that ensureFlag opened. Only the Boolean.TRUE instance counts, since values are
	 * compared by identity.
	 */
	public static void emitFlags(EyeMap<Object> object, StringBuilder b) {
		StringBuilder green = null;
		StringBuilder red = null;
		for (String key : object.keySet()) {
			// The red table is started by any plot-red_ key, even one whose value is not true,
			// while green starts only for a true value or a failed read.
			if (key.startsWith("plot-red_")) {
				if (red == null) {
					red = ensureFlag("red");
				}
				Object x = object.get(key);
				if (Boolean.TRUE == x) {
					emitFlag(red, key);
				}
			}

			if (key.startsWith("plot-green_")) {
				try {
					Object x = object.get(key);
					if (Boolean.TRUE == x) {
						if (green == null) {
							green = ensureFlag("green");
						}
						emitFlag(green, key);
					}
				} catch (Throwable t) {
					if (green == null) {
						green = ensureFlag("green");
					}
					green.append("Failed because:" + t.getMessage());
					Log.warning(t);
				}
			}
		}

		if (green != null || red != null) {
			b.append("<table width=100%><tr>");
		}
		if (green != null) {
			b.append("<td>");
			b.append(green);
			b.append("</table></td>");
		}
		if (red != null) {
			b.append("<td>");
			b.append(red);
			b.append("</table></td>");
		}
		if (green != null || red != null) {
			b.append("</tr></table>");
		}
	}

	public static void emitTearSheet(EyeMap sa, StringBuilder b,
			EyeRef r, String extension) {
		emitTearSheet(sa, b, r.recordDescription, extension);
	}

	public static void emitTearSheet(EyeMap sa, StringBuilder b, String pattern) {
		emitTearSheet(sa, b, pattern, null);
	}

	/**
	 * A null pattern writes a notice only, with no flags. The tokenizer returns the delimiters as
	 * tokens, so the pattern is reproduced unchanged apart from replaced tokens. A token that
	 * isDetail accepts has the extension appended before lookup. A token starting detail_ is
	 * looked up without that prefix and without the extension, so detail_pe reads pe. A key absent
	 * from the map prints missing followed by the key.
	 */
	public static void emitTearSheet(EyeMap sa, StringBuilder b, String pattern,
			String extension) {
		if (extension == null) {
			extension = "";
		}
		String format;
		if (pattern == null) {
			format = "<i>No tear sheet selected</i>";
			b.append(format);
			return;
		} else {
			format = pattern;
		}

		emitFlags(sa, b);

		StringTokenizer parts = new StringTokenizer(format, " <>$~", true);
		while (parts.hasMoreElements()) {
			String part = parts.nextToken();
			String value;
			if (NameInfo.isDetail(part)) {
				part = part + extension;
				Object x = sa.get(part);
				if (x == null) {
					value = "missing " + part;
				} else {
					value = ObjectUtil.format(x);
				}
			} else if (part.startsWith("detail_")) {
				part = part.substring("detail_".length());
				Object x = sa.get(part);
				if (x == null) {
					value = "missing " + part;
				} else {
					value = ObjectUtil.format(x);
				}
			} else {
				value = part;
			}
			b.append(value);
		}
	}

	public static TearSheetService get() {
		return ServiceUtil.requireService(TearSheetService.class);
	}

	/**
	 * Appends one white-text row with the key's label, adding "when bought" for -filter keys and
	 * "when scored" for -score keys.
	 */
	protected static void emitFlag(StringBuilder table, String key) {

		String s = TermVodel.getLabel(key);
		if (key.endsWith("-filter")) {
			s += Sizes.scaleHtmlFont(2, "when bought");
		} else if (key.endsWith("-score")) {
			s += Sizes.scaleHtmlFont(2, "when scored");
		}
		table.append("<tr><td><font color=white><p title=\"hello\">" + s
				+ "</p></font></td></tr>");
	}

	private static StringBuilder ensureFlag(String color) {
		StringBuilder sb = new StringBuilder();
		sb.append("<table bgcolor=" + color + ">");
		return sb;
	}

	/**
	 * Caches every result, the empty string included, so each key is looked up in NavService only
	 * on its first request.
	 */
	protected String checkForTitle(String key) {
		String result = cached.get(key);
		if (result == null) {
			LoadTreeVodel.LoadNode n = NavService.get().getLoadNode(key,
					EyeType.pickFilter);
			if (n != null) {
				result = n.getDescription();
			} else {
				result = "";
			}
			cached.put(key, result);
		}
		return result;
	}

	@Override
	protected void init() {

	}

}
