package eye.transfer;

import eye.util.DateUtil;

/**
 * Reads tab separated text into tables. Empty cells are null; cells of typed columns are parsed by
 * type, cells of untyped columns stay strings.
 */
public final class TsvLoader {

	private TsvLoader() {
	}

	/** the first line holds the column names */
	public static EyeTable load(String text, boolean useIndex) {
		EyeTable table = new EyeTable();
		// Splits off only the header; the rest, possibly absent, is loaded whole.
		String[] lines = text.split("\r?\n", 2);
		// Limit -1 keeps trailing empty names, so the column count matches the header.
		table.addColumnNames(lines[0].split("\t", -1));
		table.useIndex = useIndex;
		return load(table, lines.length > 1 ? lines[1] : "");
	}

	/** appends the rows of the text to the declared columns, padding short rows with nulls */
	public static EyeTable load(EyeTable table, String text) {
		for (String line : text.split("\r?\n")) {
			// Blank or whitespace-only lines add no row.
			if (line.trim().isEmpty())
				continue;
			String[] cells = line.split("\t", -1);
			// At least as wide as the declared columns, so short rows end in nulls.
			Object[] row = new Object[Math.max(cells.length, table.getColumnCount())];
			for (int c = 0; c < cells.length; c++) {
				String cell = cells[c].trim();
				if (!cell.isEmpty())
					row[c] = table.columnTypes == null ? cell : parse(cell, table.columnTypes.get(c));
			}
			table.addRow(row);
		}
		return table;
	}

	private static Object parse(String cell, EyeType type) {
		switch (type) {
		case Integer:
			return Integer.valueOf(cell);
		case Long:
			return Long.valueOf(cell);
		case Float:
		// Price and Percent cells are read as Double, like Float.
		case Price:
		case Percent:
			return Double.valueOf(cell);
		case Boolean:
			return Boolean.valueOf(cell);
		case Date:
		case DateOnly:
		case DateTime:
			return DateUtil.toDate(cell);
		default:
			return cell;
		}
	}
}
