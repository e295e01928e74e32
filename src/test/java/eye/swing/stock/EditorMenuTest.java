package eye.swing.stock;

import static org.junit.jupiter.api.Assertions.assertFalse;

import eye.swing.term.widget.SingleTermAction;

import java.awt.Component;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Editor › Edit term: with no term selected, hovering into the submenu leaves its items disabled */
class EditorMenuTest {
	@Test
	void openingEditTermKeepsInactiveItemsDisabled() throws Exception {
		// The menu is built and used on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			EditorMenu menu = new EditorMenu(new FormulaView());
			// As when the Editor menu opens. A null event is accepted here.
			menu.menuSelected(null);
			// As when hovering into Edit term.
			menu.edit.setSelected(true);
			// FormulaView has no term selected, so every term action must stay disabled.
			for (Component item : menu.edit.getMenuComponents())
				if (item instanceof SingleTermAction)
					assertFalse(item.isEnabled(), ((SingleTermAction) item).getText());
		});
	}
}
