/*
 * Computes one UI scale factor and derives pixel sizes and scaled HTML font styles from it. init
 * must run first. Its calcScale takes a user-saved scale from the rendering service, or derives
 * one from screen resolution and size, applies it to MigLayout and ImageUtil, and init then fills
 * the public size fields. The scale methods assert the factor is positive, so calling them before
 * init or setupForServer fails when assertions are enabled. setUserScale stores or clears the
 * saved value and reloads the root page.
 */
package eye.swing;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.service.RenderingService;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JRootPane;

import net.miginfocom.layout.PlatformDefaults;

public class Sizes {

	private static final String USER_SCALE_KEY = "user-scale";
	public static int TERM_CORNERS;
	public static int MESSAGE_WIDTH;
	public static int MESSAGE_WIDTH_MIN;
	public static int TERM_HEIGHT;
	public static int DATE_BOX_WIDTH;
	public static int DATE_BOX_HEIGHT;

	public static int PAGE_WIDTH;
	public static int PAGE_HEIGHT;
	public static int HELP_BROWSER_WIDTH;
	public static int CONTROL_TREE_NODE_WIDTH;
	public static int CONTROL_TREE_NODE_HEIGHT;
	public static int CONTROL_TREE_TOOLTIP_WIDTH;
	public static int CONTROL_TREE_TOOLTIP_HEIGHT;

	public static int TOOL_BAR_ICON;

	public static Dimension ALERT_SIZE;

	/**
	 * Zero means not yet computed; calcScale works only while it is zero, which is why
	 * setUserScale(0) resets it before recalculating.
	 */
	static float scale = 0;

	/**
	 * Null stays null. A full HTML document without its own style has its head up to the body
	 * replaced by the scaled header. A fragment gets the header prepended only if it has angle
	 * brackets and one of the listed tags; any other text is returned unchanged.
	 */
	public static String addSizesToHtml(String text) {
		if (text == null) {
			return null;
		}

		if (text.startsWith("<HTML>") || text.startsWith("<html>")
				|| text.startsWith("<!DOCTYPE")) {
			if (text.contains("<style>")) {
				// has it's own style; leave it alone
				return text;
			}
			// indexOf gives -1 when there is no <body>, so max keeps the cut at 6 and drops just
			// the leading six characters; with "<html><body>x" the cut is 12 and only "x" is kept.
			final int i = Math.max(6, text.indexOf("<body>") + 6);

			text = getScaledHTMLHeader() + text.substring(i);
		} else {
			if (!text.contains(">") || !text.contains("<") || !StringUtil.containsAny(text,
					new String[] { "<p>", "<b>", "<h", "<i>", "<br", "<u>", "<div", "<span" })) {
				// no html at all?
				return text;
			} else {
				text = getScaledHTMLHeader() + text;
			}
		}
		return text;

	}

	public static Dimension dim(int x, int y) {
		return new Dimension(scale(x), scale(y));
	}

	public static Dimension getDialogSize() {
		return getFrameDim(0.7);
	}

	public static Dimension getFrameDim() {
		return getFrameDim(1.0);
	}

	/**
	 * Scales both frame sides by one fraction, e.g. 0.7 of a 1000x800 frame gives 700x560; S.frame
	 * must be set.
	 */
	public static Dimension getFrameDim(double h) {
		final int w = (int) (S.frame.getWidth() * h);
		final int l = (int) (S.frame.getHeight() * h);
		return new Dimension(w, l);
	}

	public static Dimension getFrameDim(double w, double h) {
		w = S.frame.getWidth() * w;
		h = S.frame.getHeight() * h;
		return new Dimension((int) w, (int) h);
	}

	public static int getFrameHeight(double h) {
		return (int) (S.frame.getHeight() * h);
	}

	public static int getFrameWidth(double share) {
		return getFrameWidth(share, 0);
	}

	/**
	 * When the frame has no width yet, the screen width is used instead, then atLeast acts as a
	 * floor; e.g. share 0.5 with a 0-wide frame and a 1920 screen gives 960.
	 */
	public static int getFrameWidth(double share, int atLeast) {
		double w = S.frame.getWidth() * share;
		if (w == 0) {
			Log.warning("framewidth failed:" + S.frame.getBounds());
			w = Toolkit.getDefaultToolkit().getScreenSize().width * share;
			Log.warning("new width:" + w);
		}
		w = Math.max(w, atLeast);
		return (int) w;
	}

	public static int getFrameWidth(JComponent c, double h) {
		// c must sit inside a JRootPane, since the walk climbs parents until it reaches one.
		while (!(c instanceof JRootPane)) {
			c = (JComponent) c.getParent();
		}
		return (int) (c.getWidth() * h);
	}

	public static String getHTMLHeader(int width) {
		return getScaledHTMLHeadPrefix() + "<body width=" + width + "pt>";
	}

	public static Dimension getPageDim() {
		return new Dimension(PAGE_WIDTH, PAGE_HEIGHT);
	}

	public static float getScale() {
		return scale;
	}

	public static String getScaledHTMLCSS() {
		// Sizes are in points and scaled, e.g. with scale 1.5 the body becomes 17pt because 11 *
		// 1.5 = 16.5 rounds up.
		return "body{font-size:" + scale(11) + "pt}h1{font-size:" + scale(24)
				+ "pt;}h2{font-size:" + scale(20) + "pt;}h3{font-size:" + scale(16)
				+ "pt;}h4{font-size:" + scale(14) + "pt} table{font-size:" + scale(12)
				+ "pt}";
	}

	/******************** Helper ************************/

	public static String getScaledHTMLHeader() {
		return getScaledHTMLHeadPrefix() + "</head><body>";
	}

	public static String getScaledHTMLHeadPrefix() {
		return "<HTML><head><style>" + getScaledHTMLCSS() + "</style>";
	}

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	private static String TABLE_HEADER;

	public static String getTableHTMLHeader(int width) {
		// The style part is built once and cached; init sets it back to null so the next call uses
		// the current scale.
		if (TABLE_HEADER == null) {
			TABLE_HEADER = "<HTML><head><style>body{font-size:" + scale(12)
					+ "pt}h1{font-size:" + scale(18) + "pt;}h2{font-size:" + scale(16)
					+ "pt;}h3{font-size:" + scale(14) + "pt;}h4{font-size:" + scale(13)
					+ "pt} table{font-size:" + scale(12) + "pt}";
		}
		return TABLE_HEADER + "</style> <body width=" + width + "pt>";
	}

	public static int getTextWidth(String text, Font f) {
		final AffineTransform at = new AffineTransform();
		// Measures with an identity transform, antialiasing and fractional metrics on, then
		// truncates the width to an int.
		return (int) f.getStringBounds(text, new FontRenderContext(at, true, true))
				.getWidth();
	}

	public static void init() {
		calcScale();
		TABLE_HEADER = null;
		PAGE_WIDTH = scale(1280);
		HELP_BROWSER_WIDTH = scale(1150);
		PAGE_HEIGHT = scale(900);
		MESSAGE_WIDTH = scale(600);
		MESSAGE_WIDTH_MIN = scale(250);
		TERM_HEIGHT = scale(30);
		TERM_CORNERS = scale(10);
		DATE_BOX_WIDTH = scale(120);
		ALERT_SIZE = new Dimension(scale(200), scale(100));
		CONTROL_TREE_NODE_WIDTH = scale(500);
		CONTROL_TREE_NODE_HEIGHT = scale(22);
		CONTROL_TREE_TOOLTIP_WIDTH = scale(300);
		CONTROL_TREE_TOOLTIP_HEIGHT = scale(150);

		TOOL_BAR_ICON = scale(20);
	}

	public static float scale(float n) {
		assert scale > 0;
		return n * scale;
	}

	public static int scale(int n) {
		assert scale > 0;
		// Rounds to the nearest integer, e.g. 22 at scale 1.25 is 27.5, which becomes 28.
		n = (int) Math.round((double) n * scale);
		return n;
	}

	public static String scaleHtmlFont(int point, String html) {
		final int s = scale(point);
		return "<font size=" + s + ">" + html + "</font>";
	}

	public static void setupForServer() {
		scale = 1;
	}

	/**
	 * Zero clears the saved key and recomputes the scale from the screen; any other value is
	 * applied and saved as text. Either way the root page, if any, reloads.
	 */
	public static void setUserScale(float f) {
		if (f == 0) {
			// reset to the calculated scale
			RenderingService.get().setSystemKey(USER_SCALE_KEY, null);
			scale = 0;
			calcScale();
		} else {
			Log.config("Set scale from menu:" + f, "ui.size");

			setScale(f);
			RenderingService.get().setSystemKey(USER_SCALE_KEY, f + "");
		}
		final PageView v = S.root;
		if (v != null) {
			v.reload(true);
		}
	}

	public static String wrapInHtml(int width, CharSequence message) {
		String extraSize = "";
		// Only long messages get a fixed width: with width 300, a message over 30 characters gets
		// width=scale(300)pt.
		if (message.length() > width / 10) {
			extraSize = " width=" + scale(width) + "pt";
		}
		return getScaledHTMLHeadPrefix() + "</head><body " + extraSize + ">" + message;
	}

	private static void calcScale() {
		if (scale == 0) {
			final Float f = SwingRenderingService.get().getSystemFloat(
					USER_SCALE_KEY);
			if (f != null) {
				Log.config("Using saved scale " + f, "ui.size");
				// user has saved value
				setScale(f);
			} else {
				final float res = Toolkit.getDefaultToolkit().getScreenResolution();
				final Dimension dim = getScreenSize();
				// The scale is derived from screen resolution and dimensions only when no saved
				// value exists.
				float newscale = NumberUtil.scaleFont(res, dim.width, dim.height);
				Log.config("Calculating scale as  " + newscale + " using " + res
						+ " and width:" + dim.width + ", height:" + dim.height, "ui.size");
				setScale(newscale);
			}
		}
	}

	private static void setScale(float f) {
		// Keeps MigLayout's platform scale factors and ImageUtil in step with the same factor.
		scale = f;
		PlatformDefaults.setHorizontalScaleFactor(scale);
		PlatformDefaults.setVerticalScaleFactor(scale);
		ImageUtil.scale = f;
	}
}
