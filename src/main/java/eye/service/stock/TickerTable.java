/*
 * Builds a read-only table whose rows join each input row, keyed by the ticker id in its first
 * column, with that ticker's metadata columns, then a cat-index cell, a sequential row id and,
 * when hasPositions is set, three position columns left empty. Rows are also indexed by their
 * position in the row map and by ticker id in a multimap, and the row for one fixed ticker id is
 * kept in spyRow.
 */
package eye.service.stock;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.ReadOnlyEyeTable;
import eye.util.logging.Log;

import java.util.Collection;
import java.util.Arrays;
import java.util.HashMap;

public class TickerTable extends ReadOnlyEyeTable {

  /**
   * HashMultimap compares arrays by identity, so every row for a repeated ticker id is kept.
   */
  private final Multimap<String, Object[]> mapByTicker = HashMultimap.create();
  public boolean hasPositions;
  public Object[] spyRow;

  /**
   * this takes an input of [TickerId, and other columns] and appends the
   * ticker metadata columns to each row. It also adds a cat-index column
   * and a row id, plus position columns when hasPositions is set.
   */
  public TickerTable(EyeTable in, boolean hasPositions) {
    this.hasPositions = hasPositions;
    TickerService service = TickerService.get();
    EyeTable metaDataTable = service.tickers;
    assert in.getColumnNames().get(0).equals("TickerId") : "Table is not expected format:" + in.toPrettyString();
    assert getRowCount() == 0 || in.getRowCount() == in.getRow(0).length;
    in.mergeInto(this);
    addColumnNames(metaDataTable.getColumnNames().subList(1, metaDataTable.getColumnNames().size()));
    addColumnTypes(metaDataTable.getColumnTypes().subList(1, metaDataTable.getColumnTypes().size()));
    addColumn("cat-index", EyeType.String);
    addColumn(TickerService.ROW_ID, EyeType.Integer);
    if (hasPositions) {
      addColumn("weight", EyeType.Float);
      addColumn("position-type", EyeType.String);
      addColumn("Estimated Value", EyeType.String);
    }
    // one per metadata column: the ten known ones, then empty ones for any further columns (MarketCap)
    Object[] missingRow = Arrays.copyOf(new Object[]{null, "unknown", null, null, "unknown", "unknown", "unknown", "unknown",
                                       "unknown", "unknown"}, metaDataTable.getColumnCount());
    assert missingRow.length >= 10 : "missing row:" + missingRow.length + " vs " + metaDataTable.getColumnCount();
    int i = 0;
    int catSort = 0;
    int catIndexCol = findColumn("cat-index");
    int rowIdCol = findColumn(TickerService.ROW_ID);
    HashMap<Integer, Object[]> rowMap = new HashMap<>();
    int rowI = 0;
    setRowMap(rowMap);
    // Metadata comes from the saved table, then from TickerService.getTickerRow, then from
    // missingRow. Width is the input columns plus the metadata minus its id column plus two: 2
    // input columns and 11 metadata columns give 14 cells, or 17 with positions.
    for (Object[] row : rows) {
      String ticker = (String) row[0];
      Object[] data = metaDataTable.getRowById(ticker);
      if (data == null) {
        data = service.getTickerRow(ticker); // in case we have it but its not in the saved tickers metadata pool
        if (data == null) {
          Log.warning("Missing metadata for " + ticker);
          data = missingRow;
        }
      }
      int j = row.length + data.length + 1;
      if (hasPositions) {
        j += 3;
      }
      Object[] out = new Object[j];
      out[catIndexCol] = "default sort";
      out[rowIdCol] = catSort++;
      System.arraycopy(row, 0, out, 0, row.length);
      // Metadata column 0 is left out here as it was from the column names, so the cells line up
      // with the headers.
      System.arraycopy(data, 1, out, row.length, data.length - 1);
      if (ticker.equals("s-SPY-20060203")) {
        spyRow = out;
      }
      rowMap.put(new Integer(rowI++), out);
      mapByTicker.put(ticker, out);
      // Each row is replaced in place by its widened copy, so rows and both indexes hold the same
      // arrays.
      rows.set(i++, out); // replace
      assert typeCheck(out);
    }
    if (getRowCount() != 0) {
      Object[] row = getRow(0);
      assert row.length == getColumnCount() : in.getName() + " has " + row.length +
                                              " items when it needs " + getColumnCount() + " columns";
    }
  }

  /**
   * Returns an empty collection, not null, for an unknown ticker id.
   */
  public Collection<Object[]> getByTicker(String ticker) {
    return mapByTicker.get(ticker);
  }

  public TickerService.Ticker getTicker(int ind) {
    String id = (String) getValueAt(ind, 0);
    return TickerService.get().getTickerById(id);
  }
}
