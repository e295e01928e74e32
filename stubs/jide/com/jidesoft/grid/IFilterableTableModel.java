package com.jidesoft.grid;

import javax.swing.table.TableModel;

/** Stands in for the commercial JIDE interface of that name: a table model that hides filtered rows. */
public interface IFilterableTableModel extends TableModel {
    void addFilter(int column, AbstractTableFilter filter);

    void removeAllFilters();

    /** the row of the filtered model that is shown at row */
    int getActualRowAt(int row);
}
