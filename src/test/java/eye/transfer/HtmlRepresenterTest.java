/*
 * Appends a one-column table whose only cell is "Subtitle" to an empty jsoup document. It checks
 * that the text comes out as an ordinary td cell even though it contains the word "title".
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

public class HtmlRepresenterTest {

	@Test
	public void firstCellWithTheWordTitleButNoAttribute() {
		EyeTable table = new EyeTable();
		table.addColumns("name:String");
		table.addRow("Subtitle");

		assertEquals("Subtitle", new HtmlRepresenter(Jsoup.parse(""), false).append(table).select("td").text());
	}
}
