package eye.transfer;

import java.util.HashMap;

/**
 * A table whose rows are built whole by a subclass, which may also supply its own row map.
 */
public class ReadOnlyEyeTable extends EyeTable {

	public void setRowMap(HashMap<Integer, Object[]> rowMap) {
		this.rowMap = rowMap;
	}

	/**
	 * True only if every cell passes typeCheck for its column; an empty row passes.
	 */
	public boolean typeCheck(Object[] row) {
		for (int c = 0; c < row.length; c++)
			if (!typeCheck(row[c], c))
				return false;
		return true;
	}
}
