/*
 * Table model for a ticker map. Each incoming EyeTable is wrapped in a TickerTable, and a
 * RowFilterTable layer is added on top when a row filter was set first. setTableData sorts the
 * inner TickerTable through TickerSorterService and then hands the outermost wrapper to the base
 * class, whose onSetTableData hook reapplies the filter. getTickerTable and updateSort peel off
 * the filter layer, so sorting works on the TickerTable. setRowFilter must be called before any
 * table data arrives.
 */
package eye.client.service.stock;

import eye.page.stock.HasWatchMapPage;
import eye.service.stock.PositionService;
import eye.service.stock.TickerTable;
import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;

public final class TickerTableModel extends EyeTableModel {

   /**
    * Set at most once, before any table data; when present, setTableData puts a RowFilterTable
    * around the TickerTable.
    */
   private RowFilterTable.RowFilter rowFilter;
   public TickerMapVodel owner;
   public boolean addPositions;

   public TickerTableModel(TickerMapVodel owner) {
      this.owner = owner;
   }

   
   
   /**
    * The positions flag is true only when the page is a HasWatchMapPage, PositionService reports
    * positions, and owner is the same instance (reference equality) as the page's primary tickers.
    * Any other page or owner gives a TickerTable without positions.
    */
   public static TickerTable createWrapper(EyeTable table, TickerMapVodel owner) {
      // portfolio is the group that contains positions
      boolean hasPositions = false;
      if (Env.getPage() instanceof HasWatchMapPage) {
         if (PositionService.get().hasPositions()) {
            HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
            //if the group is the portfolio group
            hasPositions = owner == page.getPrimaryTickers();
         }
      }
      return new TickerTable(table, hasPositions);
   }

   public void applyFilter() {
      if (table == null) {
         return;
      }
      assert rowFilter != null;
      // When a filter was set, the field holds the RowFilterTable wrapper, so this cast reaches
      // the filter layer and filtering is recomputed in place.
      RowFilterTable table = (RowFilterTable) this.table;
      assert table instanceof RowFilterTable;
      table.applyFilter();
   }
   
   
   @Override
   public int getDisplayedChars(String columnName) {
      // Widths are counted in characters. For example, "Industry" gets 40, while a column not
      // listed here, such as "Symbol", takes the base model's width.
      columnName = columnName.intern();
      switch (columnName) {
      case "Description":
         return 80;
      case "Company":
         return 30;
      case "Country":
         return 15;
      case "Sector":
         return 22;
      case "Industry":
         return 40;
      default:
         return super.getDisplayedChars(columnName);         
      }
   }


   public TickerTable getTickerTable() {
      if (table instanceof RowFilterTable) {
         // A filtered model keeps the TickerTable as the wrapper's source, so it is unwrapped one
         // level; otherwise the table is the TickerTable itself.
         return (TickerTable) ((RowFilterTable)table).source;
      }
      return (TickerTable) table;
   }   
   
   public boolean hasFilter() {
      return rowFilter != null;
   }

   public void setRowFilter(RowFilterTable.RowFilter rowFilter) {
      assert this.rowFilter == null;
      assert rowFilter != null;
      // The filter has to be installed before the first setTableData, because only that method
      // builds the RowFilterTable wrapper.
      assert table == null;
      this.rowFilter = rowFilter;
   }

   @Override
   public void setTableData(EyeTable eyetable) {
      eyetable = createWrapper(eyetable, owner);         
      EyeTable table = eyetable;
      if (rowFilter != null) {
         table = new RowFilterTable(eyetable, rowFilter);// wrapper
      }
      // The sort targets the inner TickerTable rather than the filter wrapper, and it runs before
      // super.setTableData stores the table.
      TickerSorterService.get().updateSort((TickerTable) eyetable, owner);
      super.setTableData(table);
   }

   public void updateSort() {
      TickerTable unwrap = getTickerTable();
      TickerSorterService.get().updateSort(unwrap, owner);
   }

   @Override
   protected void onSetTableData() {
      // Once the base class holds the new table, a filtered model must be holding a
      // RowFilterTable. The filter runs on the fresh rows before the base hook is called.
      assert rowFilter == null || table instanceof RowFilterTable;
      if (table instanceof RowFilterTable) {
         ((RowFilterTable) table).applyFilter();
      }
      super.onSetTableData();
   }

}
