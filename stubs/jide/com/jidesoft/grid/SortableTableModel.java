package com.jidesoft.grid;

import java.util.Comparator;
import java.util.stream.IntStream;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Stands in for the commercial JIDE class of that name: the rows of a model, ordered by one column.
 * Row indices of this model are sorted indices; the wrapped model is left as it is.
 */
public class SortableTableModel extends AbstractTableModel {
    final TableModel model;
    private int[] rows;
    private int sortColumn = -1;
    private boolean ascending;
    private boolean alwaysUseComparators;

    public SortableTableModel(TableModel model) {
        this.model = model;
        sort();
        model.addTableModelListener(e -> {
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                sortColumn = -1;
                sort();
                fireTableStructureChanged();
            } else {
                sort();
                fireTableDataChanged();
            }
        });
    }

    /** the order of one column's values; the default compares their text, nulls first */
    protected Comparator getComparator(int column) {
        return Comparator.nullsFirst(Comparator.comparing(String::valueOf));
    }

    /** when false, columns of Comparable values sort in their natural order and only the others use getComparator */
    public void setAlwaysUseComparators(boolean alwaysUseComparators) {
        this.alwaysUseComparators = alwaysUseComparators;
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(rows[row], column);
    }

    /** the row of the innermost model shown at row, through a filtering model it wraps too */
    public int getActualRowAt(int row) {
        return model instanceof IFilterableTableModel ? ((IFilterableTableModel) model).getActualRowAt(rows[row]) : rows[row];
    }

    /** sorts ascending by the column, or flips the direction when it is already the sort column */
    void toggleSort(int column) {
        ascending = column != sortColumn || !ascending;
        sortColumn = column;
        sort();
        fireTableDataChanged();
    }

    @SuppressWarnings("unchecked")
    private void sort() {
        IntStream order = IntStream.range(0, model.getRowCount());
        if (sortColumn >= 0) {
            int c = sortColumn;
            Comparator<Object> values = alwaysUseComparators || !Comparable.class.isAssignableFrom(getColumnClass(c))
                    ? getComparator(c) : Comparator.nullsFirst((Comparator) Comparator.naturalOrder());
            Comparator<Integer> byRow = (a, b) -> values.compare(model.getValueAt(a, c), model.getValueAt(b, c));
            order = order.boxed().sorted(ascending ? byRow : byRow.reversed()).mapToInt(Integer::intValue);
        }
        rows = order.toArray();
    }
}
