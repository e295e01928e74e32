/*
 * Builds the client's fonts and info icon, all sized through Sizes.scale, so init must run after
 * Sizes.init, as SwingRenderingService.init does. Until init runs, the Fonts fields are null. The
 * s1 to s5 helpers wrap text in HTML at fixed unscaled sizes of 16, 14, 12, 11 and 9 points, which
 * are scaled on each call.
 */
package eye.swing;

import eye.util.swing.ImageUtil;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Fonts and icons of the client, built at the current scale by init (after Sizes.init).
 */
public final class Styles {

	public static final class Fonts {
		public static Font block, decorative, h3, input, normal, sectionLabel, selectedTab,
				subSectionLabel, tiny;

		public static Font addUnderline(Font f) {
			// Works on the font's own attribute map: it turns underline on and derives a font from
			// the map. removeUnderline instead builds a new font from the map without that key.
			Map<TextAttribute, Object> a = (Map<TextAttribute, Object>) f.getAttributes();
			a.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			return f.deriveFont(a);
		}

		public static Font removeUnderline(Font f) {
			Map<TextAttribute, Object> a = (Map<TextAttribute, Object>) f.getAttributes();
			a.remove(TextAttribute.UNDERLINE);
			return new Font(a);
		}

		/** text in a font of the given (unscaled) point size */
		public static String emitHtml(int size, String text) {
			// Gives <span style='font-size:Npt'>text</span>, where N is Sizes.scale(size). The
			// text is inserted as it is.
			return "<span style='font-size:" + Sizes.scale(size) + "pt'>" + text + "</span>";
		}

		private static String emitHtml(int size, String text, String color) {
			// The colour is inserted unquoted, in the form of ColorService's hex strings such as
			// filteredOnColor.
			return "<font color=" + color + ">" + emitHtml(size, text) + "</font>";
		}

		public static String s1(String text) {
			return emitHtml(16, text);
		}

		public static String s1(String text, String color) {
			return emitHtml(16, text, color);
		}

		public static String s2(String text) {
			return emitHtml(14, text);
		}

		public static String s2(String text, String color) {
			return emitHtml(14, text, color);
		}

		public static String s3(String text, String color) {
			return emitHtml(12, text, color);
		}

		public static String s4(String text) {
			return emitHtml(11, text);
		}

		public static String s5(String text) {
			return emitHtml(9, text);
		}
	}

	public static final class Images {
		public static ImageIcon info;
	}

	public static void init() {
		Fonts.normal = font(Font.PLAIN, 12);
		Fonts.block = font(Font.BOLD, 12);
		// This is the only serif italic font; all the others are sans serif through font.
		Fonts.decorative = new Font(Font.SERIF, Font.ITALIC, Sizes.scale(14));
		Fonts.h3 = font(Font.BOLD, 16);
		Fonts.input = font(Font.PLAIN, 14);
		Fonts.sectionLabel = font(Font.BOLD, 15);
		Fonts.selectedTab = font(Font.BOLD, 12);
		Fonts.subSectionLabel = font(Font.BOLD, 13);
		Fonts.tiny = font(Font.PLAIN, 9);
		Images.info = ImageUtil.getScaledIcon("info.png", 16, 16);
	}

	private static Font font(int style, int size) {
		return new Font(Font.SANS_SERIF, style, Sizes.scale(size));
	}
}
