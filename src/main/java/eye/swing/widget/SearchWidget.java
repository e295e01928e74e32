/*
 * Filters the rows of a source table model by the text in a search field and exposes the surviving
 * rows as a separate display model. Each insert or remove in the field's document calls
 * applyFilter, which by default rebuilds the row list from the current text; subclasses can add
 * per-column filters before calling it. The display model keeps a list of source row indices and
 * routes every read through it, so its row numbers differ from the source's.
 */
package eye.swing.widget;

import com.jidesoft.grid.AbstractTableFilter;
import com.jidesoft.grid.IFilterableTableModel;

import eye.transfer.EyeTableModel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Quick search box over a table model: every edit of the text calls applyFilter, and the display
 * model shows the rows where any searched column passes its filters, or, for a column with none,
 * holds the text, case ignored. An empty text shows every row.
 */
public abstract class SearchWidget extends EyePanel {
	private final JTextField field = new JTextField(10);
	private final FilteredModel display = new FilteredModel();
	/**
	 * Null means every column of whatever source is current, resolved on each filtering pass.
	 */
	private final int[] columns;

	/** null columns searches all columns */
	public SearchWidget(TableModel model, int[] columns) {
		super(new BorderLayout());
		this.columns = columns;
		display.setSource(model);
		add(field, BorderLayout.CENTER);
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				applyFilter(getText());
			}

			public void removeUpdate(DocumentEvent e) {
				applyFilter(getText());
			}

			// Attribute changes do not alter the text, so they trigger no filtering.
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/** refilters the display model; override to install the filters first */
	public void applyFilter(String text) {
		display.refilter();
	}

	public int[] getActualSearchingColumnIndices() {
		// A copy, so callers cannot change the configured columns.
		if (columns != null)
			return columns.clone();
		// With no source this gives an empty array; e.g. a source with 3 columns gives {0, 1, 2}.
		int n = display.source == null ? 0 : display.source.getColumnCount();
		int[] all = new int[n];
		for (int i = 0; i < n; i++)
			all[i] = i;
		return all;
	}

	public IFilterableTableModel getDisplayTableModel() {
		return display;
	}

	public String getText() {
		return field.getText();
	}

	public void setTableModel(EyeTableModel model) {
		display.setSource(model);
	}

	private class FilteredModel extends AbstractTableModel implements IFilterableTableModel {
		TableModel source;
		private final Map<Integer, List<AbstractTableFilter>> filters = new HashMap<>();
		private final List<Integer> rows = new ArrayList<>();

		void setSource(TableModel source) {
			this.source = source;
			// Any later change in the source rebuilds the row list and notifies the table.
			if (source != null)
				source.addTableModelListener(e -> refilter());
			filterRows();
			// Structure changed rather than data changed, since the new source may have different
			// columns.
			fireTableStructureChanged();
		}

		void refilter() {
			filterRows();
			fireTableDataChanged();
		}

		private void filterRows() {
			rows.clear();
			// A null source leaves the display model with no rows.
			if (source == null)
				return;
			String text = getText();
			int[] searched = getActualSearchingColumnIndices();
			for (int r = 0; r < source.getRowCount(); r++)
				if (isShown(r, text, searched))
					rows.add(r);
		}

		private boolean isShown(int row, String text, int[] searched) {
			// Empty text shows every row without reading any column.
			if (text.isEmpty())
				return true;
			for (int column : searched) {
				Object value = source.getValueAt(row, column);
				List<AbstractTableFilter> columnFilters = filters.get(column);
				boolean passes = true;
				// A column without filters matches by substring, e.g. "ap" matches "Apple"; a
				// column with filters passes only when none rejects the value, and the text itself
				// is not checked there. One passing column is enough to show the row.
				if (columnFilters == null)
					passes = value != null && StringUtils.containsIgnoreCase(value.toString(), text);
				else
					for (AbstractTableFilter f : columnFilters)
						passes &= !f.isValueFiltered(value);
				if (passes)
					return true;
			}
			return false;
		}

		public void addFilter(int column, AbstractTableFilter filter) {
			// Filters accumulate per column until removeAllFilters and take effect only at the
			// next refilter.
			filters.computeIfAbsent(column, c -> new ArrayList<>()).add(filter);
		}

		public void removeAllFilters() {
			filters.clear();
		}

		public int getActualRowAt(int row) {
			// E.g. if rows holds [2, 5], display row 1 reads source row 5.
			return rows.get(row);
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return source == null ? 0 : source.getColumnCount();
		}

		public String getColumnName(int column) {
			return source.getColumnName(column);
		}

		public Class<?> getColumnClass(int column) {
			return source.getColumnClass(column);
		}

		public Object getValueAt(int row, int column) {
			return source.getValueAt(rows.get(row), column);
		}
	}
}
