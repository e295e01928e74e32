package eye.util;

import org.jsoup.Jsoup;

/**
 * Throws html as an error
 * 
 */
@SuppressWarnings("serial")
public class RenderHtmlException extends UserException {

	/**
	 * The html string is normalized by the JSOUP HTML parser.
	 */
	public RenderHtmlException(String html) {
		// The html is parsed into a full document, so fragments come back wrapped in html and body
		// tags.
		super(Jsoup.parse(html).toString(), true);
	}
}
