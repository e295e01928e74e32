/*
 * Puts text on the system clipboard, replacing its contents; the null owner asks for no loss
 * notice.
 */
package eye.util.swing;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public class ClipboardUtil {

	public static void copyToClipboard(String text) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
	}
}
