/*
 * Loads a header line and two rows of tab-separated text, and checks the counts and cells read
 * back by column name.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class TsvLoaderTest {

	@Test
	public void loadsHeaderAndRows() {
		EyeTable t = TsvLoader.load("Symbol\tDate\tQuantity\nIBM\t2012-05-05\t10\nMSFT\t\t-3\n", false);

		assertEquals(3, t.getColumnCount());
		assertEquals(2, t.getRowCount());
		assertEquals("MSFT", t.getValueAt(1, "Symbol"));
		// The empty Date field between two tabs loads as null.
		assertNull(t.getValueAt(1, "Date"));
		// The text "-3" reads back as the double -3.0.
		assertEquals(-3.0, t.getDoubleAt(1, "Quantity"));
	}
}
