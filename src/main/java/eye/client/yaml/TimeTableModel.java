package eye.client.yaml;

import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;

import java.util.Date;

/**
 * A time series table: column 0 holds the dates (epoch millis or Date), the other columns the
 * series. setRange limits the rows shown to a date range.
 */
public class TimeTableModel extends EyeTableModel {

   /**
    * first and last are absolute rows of the underlying table; rows shown run from first to last.
    */
   private RowFilterTable.RowFilter filter;
   private int first;
   /**
    * With first 0 and last -1 the model shows no rows.
    */
   private int last = -1;

   public RowFilterTable.RowFilter getFilter() {
      return filter;
   }

   public Date getFirstDate() {
      return getDate(0);
   }

   public Date getLastDate() {
      return getDate(getRowCount() - 1);
   }

   public double getLastValue(int col) {
      return getDoubleAt(getRowCount() - 1, col);
   }

   @Override
   public int getAbsoluteIndex(int row) {
      return row + first;
   }

   @Override
   public int getRelativeIndex(int i) {
      return i - first;
   }

   @Override
   public int getRowCount() {
      // E.g. first 2 and last 5 show 4 rows.
      return table == null ? 0 : last - first + 1;
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      // Row indexes passed in are relative to first.
      return super.getValueAt(rowIndex + first, columnIndex);
   }

   /** rows filtered out of the data set later; set before the data */
   public void setFilter(RowFilterTable.RowFilter filter) {
      this.filter = filter;
   }

   /** shows only the rows dated from begin to end, both included */
   public void setRange(Date begin, Date end, boolean notify) {
      // Needs table data set. Rows are trimmed only from each end, so the range holds only for
      // rows in ascending date order.
      int from = 0, to = table.getRowCount() - 1;
      while (from <= to && dateAt(from).before(begin))
         from++;
      while (to >= from && dateAt(to).after(end))
         to--;
      first = from;
      last = to;
      if (notify)
         fireTableDataChanged();
   }

   /** no data (a record saved without a backtest) leaves the model empty, as EyeTableModel's does */
   @Override
   public void setTableData(EyeTable data) {
      // The filter applies only when data is set, so a filter set afterwards waits for the next
      // setTableData.
      EyeTable shown = filter == null || data == null ? data : new RowFilterTable(data, filter);
      first = 0;
      // New data shows all its rows again, dropping any range set before.
      last = shown == null ? -1 : shown.getRowCount() - 1;
      super.setTableData(shown);
   }

   private Date dateAt(int absoluteRow) {
      // Reads the underlying table by absolute row.
      return DateUtil.toDate(table.getValueAt(absoluteRow, 0));
   }

   private Date getDate(int row) {
      // Out of range, including an empty model, gives null.
      return row < 0 || row >= getRowCount() ? null : dateAt(row + first);
   }
}
