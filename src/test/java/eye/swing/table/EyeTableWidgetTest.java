/*
 * Builds an EyeTableWidget over a two-row, five-column table on the Swing event thread, types a
 * search into the widget's header, and checks the HTML that toHtml(2) exports. The helper swaps in
 * a fresh DockerFrame and a ServiceEnv with no connection service only for that call. Afterwards
 * it clears the env and puts the saved frame back, even when building the widget throws.
 */
package eye.swing.table;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.swing.DockerFrame;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;

import java.awt.Container;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** HTML export of a five column table, one card a row as the table shows them */
class EyeTableWidgetTest {

	/**
	 * The search text is typed into the header's field before export, and the fixed column names
	 * are passed straight to the widget.
	 */
	private static String toHtml(String search, String... fixed) throws Exception {
		// A one-element array, because the lambda below cannot assign a local variable of this
		// method.
		String[] html = new String[1];
		DockerFrame frame = S.frame;
		S.frame = new DockerFrame();
		try {
			// invokeAndWait runs the body on the event thread and blocks until it ends, so html[0]
			// is set before this method returns. An exception thrown inside reaches the caller
			// wrapped in an InvocationTargetException.
			SwingUtilities.invokeAndWait(() -> {
				Sizes.setupForServer();
				ServiceEnv.setEnv(new ServiceEnv() {
					@Override
					public ConnectionService ensureConnectionService() {
						return null;
					}

					@Override
					protected void doNextWaitCheck() {
					}
				});
				try {
					EyeTable table = new EyeTable();
					table.addColumns("Ticker:String, A:String, B:String, C:String, D:String");
					// BBB is added before AAA, so each test's AAA checks do not rest on AAA being
					// the first row added.
					table.addRow("BBB", "b1", "b2", "b3", "b4");
					table.addRow("AAA", "a1", "a2", "a3", "a4");
					MigPanel header = new MigPanel();
					// The cast on the next line takes the header's first child as a container
					// whose first child is the search field. If the header is laid out
					// differently, it fails with a ClassCastException.
					EyeTableWidget widget = new EyeTableWidget(new EyeTableModel(table), null, header, fixed);
					((JTextField) ((Container) header.getComponent(0)).getComponent(0)).setText(search);
					html[0] = widget.toHtml(2);
				} finally {
					ServiceEnv.setEnv(null);
				}
			});
		} finally {
			S.frame.dispose();
			S.frame = frame;
		}
		return html[0];
	}

	@Test
	void searchedRowsExportUnderTheirOwnKey() throws Exception {
		// With Ticker fixed and "AAA" searched, only the AAA row may be exported: its ticker as
		// the h3 card heading and its last cell a4, with no BBB or b4 anywhere.
		String html = toHtml("AAA", "Ticker");
		assertTrue(html.contains("<h3 class='table-row-item'>AAA</h3>") && html.contains("a4"), html);
		assertFalse(html.contains("BBB") || html.contains("b4"), html);
	}

	@Test
	void exportWithoutFixedColumns() throws Exception {
		// With no fixed columns and an empty search, both rows are exported, and AAA still becomes
		// an h3 heading.
		String html = toHtml("");
		assertTrue(html.contains("<h3 class='table-row-item'>AAA</h3>") && html.contains("b4"), html);
	}
}
