/*
 * Keeps the client's shared colours as static fields that widgets read directly, plus per-service
 * state that maps series names to colours. getColor hands out the eight SERIES colours in turn as
 * new names arrive, and a name keeps its colour after that. getHTMLColor finds a table column's
 * colour by the column's name and gives null for a name that was never coloured. clearColors
 * empties the map, so the next name starts again at the first colour.
 */
package eye.swing;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeTable;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * The client's palette, and the colours given to named series (shown on matching table columns).
 */
public class ColorService extends EyeService {

	/** alternating row colours */
	public static class Rows {
		private final Color even, odd;

		Rows(Color even, Color odd) {
			this.even = even;
			this.odd = odd;
		}

		public Color genEvenOdd(int row) {
			// Row 0 and the other even rows get even. A negative odd row such as -1 has a
			// remainder of -1, so it gets odd.
			return row % 2 == 0 ? even : odd;
		}
	}

	public static final class Page {
		public static GradientPanelUI menuBarUI = new GradientPanelUI(Color.white, new Color(0xDDE4EE));
	}

	public static Color action = new Color(0x1F5FA8);
	public static Color alertBackground = new Color(0xFFF8DC);
	public static Color alertBorder = new Color(0xE0B040);
	public static Color almostWhite = new Color(0xFAFAFA);
	public static Color controlBody = new Color(0xEEF1F5);
	public static Color editorPropRef = new Color(0x2E7D32);
	public static Color hyperlink = Color.blue;
	public static Color label = new Color(0x555555);
	public static Color offblack = new Color(0x222222);
	public static Color op = new Color(0x6A1B9A);
	public static Color redText = new Color(0xC62828);
	public static Color selected = new Color(0x3D6FB4);
	public static Color transparent = new Color(0, 0, 0, 0);
	public static Color waiting = Color.gray;
	/** hex strings, used in html and with Color.decode */
	public static String filteredOnColor = "#1C5B91", scoredOnColor = "#B35900",
			mapToolbarLabel = "#666666";
	public static GradientPanelUI editorUI = new GradientPanelUI(Color.white, controlBody);
	public static GradientPanelUI propUI = new GradientPanelUI(Color.white, new Color(0xE8F5E9));
	public static GradientPanelUI mapTabUI = new GradientPanelUI(Color.white, new Color(0xE3EAF3));
	public static GradientPanelUI sexyControlUI = new GradientPanelUI(almostWhite, new Color(0xD5DCE6));
	public static Rows tableRows = new Rows(Color.white, new Color(0xF2F5F9));
	public static Rows highlightedTableRows = new Rows(new Color(0xFFF9E0), new Color(0xFFF1C0));

	private static final Color[] SERIES = { new Color(0x1F77B4), new Color(0xFF7F0E),
			new Color(0x2CA02C), new Color(0xD62728), new Color(0x9467BD), new Color(0x8C564B),
			new Color(0xE377C2), new Color(0x17BECF) };

	/**
	 * Only getColor fills this map. Its size is the count of names coloured so far, and that count
	 * picks each new name's colour.
	 */
	private final Map<String, Color> colors = new HashMap<>();

	public ColorService() {
		globalService = true;
	}

	public static ColorService get() {
		return ServiceUtil.requireService(ColorService.class);
	}

	public static void wrap(StringBuilder sb, String text, Color color) {
		sb.append("<font color=").append(toHex(color)).append('>').append(text).append("</font>");
	}

	private static String toHex(Color c) {
		// Masking drops the alpha byte, so the string always has six hex digits: Color.blue gives
		// #0000FF.
		return String.format("#%06X", c.getRGB() & 0xFFFFFF);
	}

	public void clearColors() {
		colors.clear();
	}

	/** the colour of the named series, giving it the next palette colour the first time */
	public Color getColor(String name) {
		// The size is read before the new entry is stored. So the first name gets SERIES[0], the
		// eighth SERIES[7], and the ninth wraps back to SERIES[0]. A repeated name gets its stored
		// colour.
		return colors.computeIfAbsent(name, n -> SERIES[colors.size() % SERIES.length]);
	}

	/** the html colour of the column's series, or null if it has none */
	public String getHTMLColor(EyeTable table, int column) {
		// The lookup uses only the column's name, so a column matches only if its series was
		// coloured through getColor under that same name.
		Color c = colors.get(table.getName(column));
		return c == null ? null : toHex(c);
	}

	@Override
	protected void init() {
	}
}
