/*
 * Checks that a listener added to a copy of an EyeTableModel is not registered on the original, so
 * copy() gives the copy a listener list of its own.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class EyeTableModelTest {

	@Test
	public void copyHasListenersOfItsOwn() {
		EyeTableModel model = new EyeTableModel();
		EyeTableModel copy = model.copy();
		copy.addTableModelListener(e -> {
		});

		assertEquals(0, model.getTableModelListeners().length);
	}
}
