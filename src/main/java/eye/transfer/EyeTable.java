package eye.transfer;

import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Rows of values under named, optionally typed, columns. With useIndex the first column is the row
 * id; getRowById indexes the first column in any case unless a row map was set.
 */
public class EyeTable implements PrettyPrintable {
	/** null for an untyped table */
	public ArrayList<EyeType> columnTypes;
	/**
	 * With useIndex, init builds the row index as soon as the table is read.
	 */
	public boolean useIndex;
	protected List<Object[]> rows = new ArrayList<>();
	/**
	 * Maps first-column values to rows. null means it is rebuilt on the next getRowById, so
	 * anything that removes or replaces row arrays sets it to null.
	 */
	protected Map<?, Object[]> rowMap;
	private final ArrayList<String> columnNames = new ArrayList<>();
	String name;
	/** custom column labels and descriptions by column name */
	Map<String, String> labels, descriptions;
	/** names of the columns shown scaled */
	List<String> zoom;

	public void addColumn(String name, EyeType type) {
		// The first typed column of an untyped table types the earlier columns as String, so types
		// stay aligned by index. For example, with names [A, B], adding C gives the types [String,
		// String, C's type].
		if (columnTypes == null)
			columnTypes = new ArrayList<>(Collections.nCopies(columnNames.size(), EyeType.String));
		columnNames.add(name);
		columnTypes.add(type);
	}

	/** adds names only: the types, if any, are added with addColumnTypes */
	public void addColumnNames(List<String> names) {
		// Until addColumnTypes is called, a typed table has fewer types than names.
		columnNames.addAll(names);
	}

	public void addColumnNames(String... names) {
		addColumnNames(Arrays.asList(names));
	}

	/** "Company:String,Symbol:String, Quantity:Float" */
	public void addColumns(String declarations) {
		// "Quantity:Float" gives the column Quantity with the type parsed from "Float". Spaces
		// around each declaration are trimmed, but not around the colon.
		for (String declaration : declarations.split(",")) {
			String[] parts = declaration.trim().split(":");
			addColumn(parts[0], EyeType.parse(parts[1]));
		}
	}

	public void addColumnTypes(List<EyeType> types) {
		if (columnTypes == null)
			columnTypes = new ArrayList<>();
		columnTypes.addAll(types);
	}

	@SuppressWarnings("unchecked")
	public void addRow(Object... row) {
		rows.add(row);
		// Keeps an existing index current. A later row with the same id replaces the earlier one
		// in it. The array is stored, not copied.
		if (rowMap != null)
			((Map<Object, Object[]>) rowMap).put(row[0], row);
	}

	/** all but the last value fill the first columns, the last value goes to the last column */
	public void addRowWithNulls(Object... values) {
		// With 4 columns, (a, b, x) gives [a, b, null, x]. Calling it with no values throws.
		Object[] row = new Object[getColumnCount()];
		System.arraycopy(values, 0, row, 0, values.length - 1);
		row[row.length - 1] = values[values.length - 1];
		addRow(row);
	}

	/** pads the row with nulls up to the column count */
	public void addShortRow(Object... values) {
		// Longer rows keep their extra values.
		addRow(Arrays.copyOf(values, Math.max(values.length, getColumnCount())));
	}

	/** pads every row with nulls up to the column count, e.g. after adding a column */
	public void adjustRowSizes() {
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).length < getColumnCount())
				rows.set(i, Arrays.copyOf(rows.get(i), getColumnCount()));
		// Padded rows are new arrays, so the index that held the old ones is dropped.
		rowMap = null;
	}

	public boolean containsColumn(String name) {
		return findColumn(name) != -1;
	}

	/** tab separated text: a header of column names, then one line per row */
	public String ensureRawData() {
		// A header line, then one line per row with Dates in server format and nulls as empty
		// cells. Values are not escaped.
		StringBuilder sb = new StringBuilder(String.join("\t", getColumnNames()));
		for (int i = 0; i < getRowCount(); i++) {
			sb.append('\n');
			Object[] row = getRow(i);
			for (int c = 0; c < row.length; c++) {
				if (c > 0)
					sb.append('\t');
				Object o = row[c];
				if (o instanceof Date)
					sb.append(DateUtil.serverFormat.format(o));
				else if (o != null)
					sb.append(o);
			}
		}
		return sb.toString();
	}

	/** a column name, or a column index */
	public int findColumn(Object column) {
		// A number is taken as an index without a range check. An unknown name gives -1.
		if (column instanceof Number)
			return ((Number) column).intValue();
		return columnNames.indexOf(column);
	}

	public Object get(int row, int col) {
		return getValueAt(row, col);
	}

	public int getColumnCount() {
		return columnNames.size();
	}

	public String getColumnDescription(Object column) {
		// When descriptions are set, an unknown column name throws, because the -1 reaches
		// columnNames.get.
		return descriptions == null ? null : descriptions.get(getName(findColumn(column)));
	}

	/** the live list */
	public ArrayList<String> getColumnNames() {
		return columnNames;
	}

	public ArrayList<EyeType> getColumnTypes() {
		return columnTypes;
	}

	public Date getDate(int row, Object column) {
		return DateUtil.toDate(getValueAt(row, column));
	}

	public double getDouble(int row, int col) {
		return NumberUtil.toDouble(getValueAt(row, col));
	}

	public double getDoubleAt(int row, Object column) {
		return NumberUtil.toDouble(getValueAt(row, column));
	}

	/** the custom label of the column, or null */
	public String getLabel(int col) {
		return labels == null ? null : labels.get(getName(col));
	}

	public String getName() {
		return name;
	}

	public String getName(int col) {
		return columnNames.get(col);
	}

	public Object[] getRow(int row) {
		return rows.get(row);
	}

	/** the row whose first column equals the id, or null */
	public Object[] getRowById(Object id) {
		// When two rows share an id, the one added last is returned.
		return ensureRowMap().get(id);
	}

	public int getRowCount() {
		return rows.size();
	}

	public Object getValueAt(int row, int col) {
		return getRow(row)[col];
	}

	/** null for a column the table does not have */
	public Object getValueAt(int row, Object column) {
		int col = findColumn(column);
		return col < 0 ? null : getValueAt(row, col);
	}

	public Object getValueById(String id, String column) {
		// The id must exist; otherwise the null row throws NullPointerException.
		return getRowById(id)[findColumn(column)];
	}

	public boolean getZoom(int col) {
		return zoom != null && zoom.contains(getName(col));
	}

	/** builds the row index of a useIndex table */
	public void init() {
		// Without useIndex, the index is built on the first getRowById.
		if (useIndex)
			ensureRowMap();
	}

	/** appends the columns and rows of this table to the target */
	public void mergeInto(EyeTable target) {
		target.addColumnNames(columnNames);
		if (columnTypes != null)
			target.addColumnTypes(columnTypes);
		// Rows are appended as they are, not widened or joined by column. The same arrays then
		// belong to both tables.
		target.rows.addAll(rows);
		// Drops the target's index so the appended rows get indexed on next use.
		target.rowMap = null;
	}

	private Map<?, Object[]> ensureRowMap() {
		if (rowMap == null) {
			Map<Object, Object[]> map = new HashMap<>();
			for (int i = 0; i < getRowCount(); i++)
				map.put(getRow(i)[0], getRow(i));
			rowMap = map;
		}
		return rowMap;
	}

	public void removeRow(int row) {
		rows.remove(row);
		rowMap = null;
	}

	/** removes the last row whose first column equals the id, or all such rows */
	public void removeRowById(Object id, boolean all) {
		// Walks backwards so that a removal never shifts rows not yet visited. With all false, the
		// last match is removed.
		for (int i = getRowCount() - 1; i >= 0; i--)
			if (Objects.equals(getRow(i)[0], id)) {
				removeRow(i);
				if (!all)
					return;
			}
	}

	public void setValueAt(Object value, int row, int col) {
		getRow(row)[col] = value;
	}

	public int size() {
		return getRowCount();
	}

	/** ascending; numbers compare by value, NaN and null go last */
	public void sortBy(int col) {
		// Nulls go after everything. Double.compare puts NaN above every number. For mixed or
		// non-numeric values the text decides, so 9 sorts before 10 as numbers but "10" before "9"
		// as text.
		rows.sort((a, b) -> {
			Object x = a[col], y = b[col];
			if (x == null || y == null)
				return x == null ? (y == null ? 0 : 1) : -1;
			if (x instanceof Number && y instanceof Number)
				return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
			return x.toString().compareTo(y.toString());
		});
	}

	@Override
	public void toPrettyString(String delim, StringBuilder sb) {
		sb.append(delim).append(name == null ? "table" : name).append(" (").append(getRowCount()).append(" rows)");
		sb.append(delim).append(header());
		for (int i = 0; i < getRowCount(); i++)
			sb.append(delim).append(toPrettyStringRow(i, false));
	}

	public String toPrettyStringRow(int row, boolean header) {
		// Every value is padded to a column width of 30.
		return (header ? header() + "\n" : "") + StringUtil.columns(30, Arrays.asList(getRow(row)));
	}

	private String header() {
		return StringUtil.columns(30, columnNames);
	}

	public boolean typeCheck(Object value, int col) {
		// An untyped table accepts any value.
		return columnTypes == null || columnTypes.get(col).typeCheck(value);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EyeTable))
			return false;
		EyeTable t = (EyeTable) o;
		// Cheap row-count check before comparing rows cell by cell.
		if (t.getRowCount() != getRowCount())
			return false;
		for (int i = 0; i < getRowCount(); i++)
			if (!Arrays.equals(getRow(i), t.getRow(i)))
				return false;
		return columnNames.equals(t.columnNames) && Objects.equals(columnTypes, t.columnTypes) && useIndex == t.useIndex
				&& Objects.equals(name, t.name) && Objects.equals(labels, t.labels)
				&& Objects.equals(descriptions, t.descriptions) && Objects.equals(zoom, t.zoom);
	}

	@Override
	public int hashCode() {
		// Only names and row count are hashed. Equal tables share both, so this agrees with
		// equals.
		return Objects.hash(columnNames, getRowCount());
	}
}
