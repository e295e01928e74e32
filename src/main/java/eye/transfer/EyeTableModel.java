/*
 * Adapts an EyeTable to a Swing table model: row and column counts, values, classes and names are
 * read from the wrapped table, and row indices map to themselves unless a subclass maps them.
 * setTableData records the update time, initialises the table and calls refreshData, which runs
 * the onSetTableData hook and then fires a full data change. On top of this it suggests column
 * widths in characters, display types and numeric ranges, and prints the data as fixed-width text.
 */
package eye.transfer;

import com.jidesoft.chart.util.Pair;
import com.jidesoft.grid.ToolTipSupport;

import eye.client.EyeTypeLinker;
import eye.swing.Styles;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.term.TermVodel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

public class EyeTableModel extends AbstractTableModel implements ToolTipSupport, PrettyPrintable, Cloneable {
	protected EyeTable table;
	/**
	 * Milliseconds when setTableData last ran, 0 if it never has; getValueAt uses it to stay quiet
	 * about index errors for 3 seconds after new data arrives.
	 */
	private long lastUpdate;

	/**
	 * Per-column width overrides, null until the first setDisplayedChars call; getDisplayedChars
	 * returns these before any type-based estimate.
	 */
	private Map<String, Integer> colCharMap;

	public EyeTableModel() {
	}

	public EyeTableModel(EyeTable table) {
		this();
		setTableData(table);
	}

	/** shorten long labels */
	public static String formatColumnLabel(String name) {
		if (name.equals("SPY"))
			return "S&P 500";
		else if (name.equals("Russell 2000"))
			return "Small Caps";
		else if (name.startsWith("monte-"))
			return formatMonte(name);

		return TermVodel.getLabel(name);
	}

	/** "conservativeShortTerm:2012-05-05_21:48:15 => conservativeShortTerm<br>2012-05-05_21:48:15 */
	private static String formatMonte(String name) {
		name = name.substring("monte-".length());
		int i = name.indexOf(":");
		String pre = name.substring(0, i);
		String date = name.substring(i + 1).replace("_", " ");
		return pre + "<br>" + Styles.Fonts.s2(date);
	}

	public boolean containsColumn(String name) {
		return table.containsColumn(name);
	}

	@SuppressWarnings("unchecked")
	public <T extends EyeTableModel> T copy() {
		try {
			// Shallow clone: the copy shares the same EyeTable and colCharMap with this model, but
			// has listeners of its own.
			T copy = (T) clone();
			// clone copies the reference to the inherited listenerList, so without a new list,
			// events fired on the copy would also reach the original's listeners.
			copy.listenerList = new EventListenerList();
			return copy;
		}
		catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public double[] createDoubleColumn(int col) {
		double a[] = new double[getRowCount()];
		for (int i = 0; i < getRowCount(); i++) {
			a[i] = NumberUtil.toDouble(getValueAt(i, col));
		}

		return a;
	}

	public double[] createDoubleColumn(String name) {
		return createDoubleColumn(findColumn(name));
	}

	@Override
	public int findColumn(String name) {
		return table.findColumn(name);
	}

	/** unscaled */
	public String formatValueAt(int row, int col) {
		// Uses the column's declared EyeType, not getDisplayType, so zoomed or name-based percent
		// columns are not formatted as percent here.
		return table.getColumnTypes().get(col).format(getValueAt(row, col));
	}

	public int getAbsoluteIndex(int row) {
		return row;
	}

	@Override
	public Class< ? > getColumnClass(int column) {
		// Declared column types win; without them the class of the first row's value is used, and
		// an empty table falls back to Double.
		if (table.getColumnTypes() != null)
			return EyeTypeLinker.getType(table.getColumnTypes().get(column));

		if (table.getRowCount() > 0)
			return table.getValueAt(0, column).getClass();

		// else the column is empty, just assume Double
		return Double.class;
	}

	@Override
	public int getColumnCount() {
		return table.getColumnNames().size();
	}

	/**
	 * Returns -1 for an unknown name, unlike getColumnType(String), which throws.
	 */
	public int getColumnIndex(String name) {
		return table.getColumnNames().indexOf(name);
	}

	public String getColumnLabel(int col) {
		// A custom label from the table wins over the formatted column name.
		String customLabel = table.getLabel(col);
		if (customLabel != null)
			return customLabel;

		String name = table.getColumnNames().get(col);
		return formatColumnLabel(name);
	}

	@Override
	public String getColumnName(int col) {
		return table.getColumnNames().get(col);
	}

	public EyeType getColumnType(int col) {
		return table.columnTypes.get(col);
	}

	public EyeType getColumnType(String name) {
		int column = findColumn(name);
		if (column == -1)
			throw new IllegalStateException("Could not find column " + name);
		return table.columnTypes.get(column);
	}

	/** suggest max characters to be displayed. Character count must hit all cases */
	public int getDisplayedChars(String col) {
		String longestVal = null;

		// override
		if (colCharMap != null) {
			Integer i = colCharMap.get(col);
			if (i != null)
				return i;
		}

		EyeType type = getColumnType(col);
		int ci = getColumnIndex(col);
		int displayedChars = 0;

		switch (type) {
		case Date:
		case DateOnly:
			displayedChars = 10;
			break;
		case StringList:
			displayedChars = 80;
			break;
		case DateList:
			// that's an ugly date format
			displayedChars = 60;
			break;
		case DateTime:
			displayedChars = 15;
			break;
		case Boolean:
			displayedChars = 10;
			break;
		case homework:
		case pickFilter:
			displayedChars = 20;
			break;
		case String: {
			if (col.equals("ticker-id")) {
				displayedChars = 30;
				break;
			}

			for (int i = 0; i < getRowCount(); i++) {
				String value = (String) getValueAt(i, ci);
				if (value == null)
					continue;
				if (value.length() > displayedChars) {
					displayedChars = value.length();
					longestVal = value;
					// Stopping early is enough because any width over 80 is clamped to 80 below.
					if (displayedChars > 80)
						break;
				}
			}

			Log.config(col + " longest:" + longestVal, "ui.size");
		}
			break;
		case Float:
			displayedChars = 10;
			break;
		case Long:
			displayedChars = 10;
			break;
		case Integer:
			displayedChars = 10;
			break;

		case Percent:
			displayedChars = 10;
			break;

		default:
			Log.warning("Not dealing with type " + type);
			displayedChars = 30;
		}
		// The cast truncates, so a 20-character name gives 22.
		displayedChars = (int) Math.max(displayedChars, col.length() * 1.1);

		// sanity
		displayedChars = Math.min(displayedChars, 80);
		displayedChars = Math.max(displayedChars, 10);

		return displayedChars;
	}

	/** dependent on scaling and type */
	public EyeType getDisplayType(String col) {
		EyeType type = getColumnType(col);

		if (col.startsWith("Change_") || col.endsWith("%") || col.endsWith("Pct") || col.equals("score") || getTable().getZoom(getColumnIndex(col))) {
			type = EyeType.Percent;
		}
		else if (col.endsWith("Price")) {
			type = EyeType.Price;
		}
		else if (col.endsWith("Code")) {
			type = EyeType.Coded;
		}

		return type;
	}

	public final double getDoubleAt(int row, int column) {
		return NumberUtil.toDouble(getValueAt(row, column));
	}

	/** ability to get the range of a matching column. Can be used for scaling. */
	// TODO allow filtering
	public Pair<Double, Double> getRange(Object header) {
		int col = table.findColumn(header);

		// find the range of each column
		final int rows = getRowCount();
		// Starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive value, not
		// the most negative one.
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		boolean containsNumber = false;

		for (int i = 0; i < rows; i++) {
			Number val = (Number) getValueAt(i, col);
			if (val != null) {
				double v = val.doubleValue();

				if (!Double.isNaN(v)) {
					max = Math.max(max, v);
					min = Math.min(min, v);
					containsNumber = true;
				}
			}
		}

		if (!containsNumber)
			return null;

		// such a case is void
		if (min == max) {
			min -= 2;
			max += 2;
		}

		return new Pair<>(min, max);
	}

	public int getRelativeIndex(int i) {
		return i;
	}

	@Override
	public int getRowCount() {
		// A model without data reports zero rows, so a table bound to it can paint before
		// setTableData.
		if (table == null)
			return 0;

		return table.getRowCount();
	}

	public EyeTable getTable() {
		return table;
	}

	@Override
	public String getToolTipText(int column) {
		return table.getColumnNames().get(column);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			return table.getValueAt(rowIndex, columnIndex);
		}
		catch (IndexOutOfBoundsException e) {
			// dealing with possible server
			if (lastUpdate > 0) {
				long elapsed = System.currentTimeMillis() - lastUpdate;

				if (elapsed < 3 * 1000)
					return null;
			}
			Log.warning("While accessing " + table + " at :" + rowIndex + ", " + columnIndex, e);
		}

		return null;
	}

	public final Object getValueAt(int row, String columnName) {
		return getValueAt(row, table.findColumn(columnName));
	}

	public final Object getValueById(int id, int col) {
		// Looks the row up by id rather than by position, then indexes the returned array
		// directly.
		Object[] row = table.getRowById(id);
		return row[col];
	}

	public final Object getValueById(int id, String columnName) {
		return getValueById(id, table.findColumn(columnName));
	}

	public boolean isScaled(int col) {
		return table.getZoom(col);
	}

	/** extra method to allow tables to refresh without re-fetching the data */
	public void refreshData() {
		onSetTableData();

		fireTableDataChanged();
	}

	/** remove the last element with matching id */
	public void removeById(Object id, boolean all) {
		table.removeRowById(id, all);
	}

	public void setDisplayedChars(String col, int value) {
		// The map is created on first use; a second call for the same column replaces the earlier
		// value.
		if (colCharMap == null)
			colCharMap = new HashMap<>();
		colCharMap.put(col, value);
	}

	public void setTableData(EyeTable data) {
		// The timestamp is taken before the null check, so clearing the data also opens the
		// 3-second quiet window in getValueAt.
		lastUpdate = System.currentTimeMillis();

		table = data;
		// no table (Clear All) leaves the model empty
		if (data == null) {
			fireTableDataChanged();
			return;
		}
		assert data.getColumnNames().size() > 0;

		// init runs before refreshData so that the hook and listeners see an initialised table.
		table.init();
		refreshData();
	}

	public String toPrettyRow(int row, boolean header) {
		StringBuilder s = new StringBuilder();
		if (header) {
			// Pads each header and value to a 30-character column.
			s.append(StringUtil.columns(30, table.getColumnNames()));
			s.append("\n");
		}

		for (int c = 0; c < getColumnCount(); c++)
			s.append(StringUtil.columns(30, formatValueAt(row, c)));
		return s.toString();
	}

	@Override
	public String toPrettyString() {
		StringBuilder s = new StringBuilder();
		toPrettyString("\n", s);
		return s.toString();
	}

	@Override
	public void toPrettyString(String delim, StringBuilder s) {
		// Prints a note instead of throwing when no table is set.
		if (table == null) {
			s.append(delim + " No table");
			return;
		}

		table.init();
		s.append(delim);

		// header
		s.append(StringUtil.columns(30, table.getColumnNames()));

		int row = 0;
		int rows = getRowCount();
		int cols = getColumnCount();

		for (int i = 0; i < rows; i++) {
			s.append(delim);
			// Prints at most 11 data rows, then the count of the rows left out.
			if (row++ > 10) {
				s.append((rows - i) + " left ...");
				break;
			}

			for (int c = 0; c < cols; c++) {
				s.append(StringUtil.pad(formatValueAt(i, c), 30));
			}
		}
	}

	/** a row must have a synchronization object. */
	public void update(int syncIndex, String key, Object val) {
		// syncIndex is passed to the table's getRow, not used as a view row index.
		updateRow(getTable().getRow(syncIndex), key, val);
	}

	public void updateById(Object id, String key, Object val) {
		updateRow(table.getRowById(id), key, val);
	}

	/** tests or quick helper methods only */
	public void updateRow(Object[] row, String key, Object val) {
		int column = findColumn(key);
		assert table.typeCheck(val, column);
		row[column] = val;
		refreshData();
	}

	/**
	 * Hook run by refreshData just before listeners are notified; it is empty here.
	 */
	protected void onSetTableData() {
	}
}
