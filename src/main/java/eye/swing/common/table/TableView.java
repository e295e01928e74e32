package eye.swing.common.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.popup.JidePopup;

import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.table.EyeCellRenderer;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.MigPanel;
import eye.vodel.common.TableVodel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a table vodel in an EyeTableWidget. The selected row becomes the vodel's value (a map of
 * column name to value); a right click shows the popup made by createPopupContents, a left click
 * runs the onAction of the cell's EyeCellRenderer.
 */
public class TableView<V extends TableVodel> extends AbstractView<V> {
	public boolean DEBUG;
	public EyeTableWidget tableWidget;

	@Override
	public void display() {
		removeAll();
		setLayout(new BorderLayout());
		tableWidget = new EyeTableWidget(vodel.getSource(), null, null);
		final JTable table = tableWidget.getBodyTable();
		table.getSelectionModel().addListSelectionListener(e -> {
			// Adjusting events during a drag are skipped, and a cleared selection (-1) leaves the
			// vodel's value at the last row.
			if (!e.getValueIsAdjusting() && table.getSelectedRow() >= 0)
				vodel.setValue(tableWidget.getRowAsMap(table.getSelectedRow()), true);
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (!SwingUtilities.isRightMouseButton(e) || row < 0)
					return;
				// The clicked row is selected first so the popup and the vodel's value refer to
				// it.
				table.setRowSelectionInterval(row, row);
				JidePopup popup = new JidePopup();
				popup.getContentPane().add(createPopupContents());
				popup.showPopup(e.getX(), e.getY(), table);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// a left click is the action of the cell's renderer (a list's launch or delete), on the row it selected
				int row = table.rowAtPoint(e.getPoint()), col = table.columnAtPoint(e.getPoint());
				// Only columns whose renderer is an EyeCellRenderer react; onAction gets the
				// view's row and column.
				if (SwingUtilities.isLeftMouseButton(e) && row >= 0 && col >= 0
						&& table.getColumnModel().getColumn(col).getCellRenderer() instanceof EyeCellRenderer)
					((EyeCellRenderer) table.getColumnModel().getColumn(col).getCellRenderer()).onAction(row, col);
			}
		});
		// Cell styles apply only when the vodel has a style and it is switched on.
		if (vodel.style != null && vodel.style.isCellStyleOn())
			applyStyle(table);
		add(tableWidget, BorderLayout.CENTER);
	}

	/** the vodel's cell styles paint over each column's own renderer; the style reads the source's rows */
	private void applyStyle(JTable table) {
		for (int c = 0; c < table.getColumnCount(); c++) {
			TableColumn column = table.getColumnModel().getColumn(c);
			// A column without its own renderer wraps the table's default for its class, taken
			// once here.
			TableCellRenderer renderer = column.getCellRenderer() != null ? column.getCellRenderer()
					: table.getDefaultRenderer(table.getColumnClass(c));
			column.setCellRenderer((t, value, selected, focus, row, col) -> {
				Component cell = renderer.getTableCellRendererComponent(t, value, selected, focus, row, col);
				// The style is looked up by model position: getActualRowAt undoes sorting and
				// convertColumnIndexToModel undoes column moves; the table's model must be a
				// SortableTableModel.
				CellStyle style = vodel.style.getCellStyleAt(((SortableTableModel) t.getModel()).getActualRowAt(row),
						t.convertColumnIndexToModel(col));
				// Selected cells keep the selection colour; a missing style or background keeps
				// the renderer's own.
				if (!selected && style != null && style.getBackground() != null)
					cell.setBackground(style.getBackground());
				return cell;
			});
		}
	}

	/** the content of the row popup; a reload button unless overridden */
	protected JComponent createPopupContents() {
		MigPanel p = new MigPanel();
		p.add(new EyeButton("Reload") {
			@Override
			public void actionPerformed(ActionEvent e) {
				doReload();
			}
		}.asRaised());
		return p;
	}

	protected void doReload() {
		// Reload asks the source table for fresh data.
		vodel.getSource().refreshData();
	}
}
