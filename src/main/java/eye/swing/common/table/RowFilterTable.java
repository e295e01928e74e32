package eye.swing.common.table;

import eye.transfer.EyeTable;

/**
 * A view of the source table holding only the rows the filter includes, as of the last
 * applyFilter. Rows are shared with the source; names, labels and descriptions come from it.
 */
public class RowFilterTable extends EyeTable {

	public interface RowFilter {
		boolean include(EyeTable table, int row);
	}

	public final EyeTable source;
	private final RowFilter filter;

	public RowFilterTable(EyeTable source, RowFilter filter) {
		this.source = source;
		this.filter = filter;
		// The index setting, column names and types are copied once; later column changes in the
		// source are not followed.
		useIndex = source.useIndex;
		addColumnNames(source.getColumnNames());
		if (source.getColumnTypes() != null)
			addColumnTypes(source.getColumnTypes());
		applyFilter();
	}

	/**
	 * Rebuilt from scratch each time; rows added to or removed from the source show only after the
	 * next call.
	 */
	public void applyFilter() {
		rows.clear();
		// rowMap is dropped together with the rows it was built on.
		rowMap = null;
		for (int i = 0; i < source.getRowCount(); i++)
			if (filter.include(source, i))
				rows.add(source.getRow(i));
	}

	@Override
	public String getColumnDescription(Object column) {
		return source.getColumnDescription(column);
	}

	@Override
	public String getLabel(int col) {
		return source.getLabel(col);
	}

	@Override
	public String getName() {
		return source.getName();
	}

	@Override
	public boolean getZoom(int col) {
		return source.getZoom(col);
	}
}
