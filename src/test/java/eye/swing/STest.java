package eye.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class STest {

	/** Alt+f moves focus to the target: the shortcut is bound to the F key */
	@Test
	void focusShortcutBindsTheLetterKey() {
		JPanel target = new JPanel();
		// Lower-case 'f' must bind VK_F with Alt. WHEN_IN_FOCUSED_WINDOW makes it work anywhere in
		// the window.
		S.addFocusShortcut('f', target);
		assertEquals("focusShortcut", target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.get(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.ALT_DOWN_MASK)));
	}
}
