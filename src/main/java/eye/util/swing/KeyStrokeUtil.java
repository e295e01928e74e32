package eye.util.swing;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class KeyStrokeUtil {

	/** Ctrl, Alt or Meta is held (Shift only changes the typed character, so it does not count) */
	public static boolean hasModifier(KeyEvent e) {
		// AltGraph is not in the mask, so a key typed with AltGraph alone does not count as
		// modified.
		int mask = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK;
		return (e.getModifiersEx() & mask) != 0;
	}
}
