package eye.util;

import org.jsoup.Jsoup;

public class JSoupUtil {

	/** the visible text of an html fragment or document */
	public static String toText(String html) {
		// Entities are decoded and whitespace is collapsed in the result.
		return Jsoup.parse(html).text();
	}
}
