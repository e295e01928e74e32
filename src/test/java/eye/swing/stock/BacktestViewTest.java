package eye.swing.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** a backtest started while one runs: the cancelled one's deferred cleanup closes its own dialog, not the new one */
class BacktestViewTest {
	@Test
	void deferredCleanupClosesTheOldDialogOnly() throws Exception {
		BacktestView view = new BacktestView();
		List<BacktestDialog> cleaned = new ArrayList<>(), dialogs = new ArrayList<>();
		// The dialogs are built and swapped on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 2; i++)
				dialogs.add(new BacktestDialog(view) {
					@Override
					public void cleanup() {
						cleaned.add(this);
					}
				});
			view.dialog = dialogs.get(0);
			// clearDialog defers the cleanup, and a new dialog is set before that cleanup runs.
			view.clearDialog();
			view.dialog = dialogs.get(1);
		});
		// An empty task queued behind the deferred cleanup makes sure it has run.
		SwingUtilities.invokeAndWait(() -> {});
		// Only the first dialog was cleaned, and the view still holds the second.
		assertEquals(dialogs.subList(0, 1), cleaned);
		assertSame(dialogs.get(1), view.dialog);
	}
}
