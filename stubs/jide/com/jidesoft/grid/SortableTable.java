package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Stands in for the commercial JIDE class of that name: a JTable whose model is always a
 * SortableTableModel (others are wrapped) and that sorts by a left-clicked header. Header tooltips
 * come from a ToolTipSupport, when the wrapped model is one.
 * Columns created from the model carry the model's column name as identifier.
 */
public class SortableTable extends JTable {
    private TableCellRenderer defaultCellRenderer;

    public SortableTable() {
    }

    public SortableTable(TableModel model) {
        super(model);
    }

    @Override
    public void setModel(TableModel model) {
        super.setModel(model instanceof SortableTableModel ? model : new SortableTableModel(model));
    }

    @Override
    public void createDefaultColumnsFromModel() {
        super.createDefaultColumnsFromModel();
        for (Enumeration<TableColumn> e = getColumnModel().getColumns(); e.hasMoreElements();) {
            TableColumn c = e.nextElement();
            c.setIdentifier(getModel().getColumnName(c.getModelIndex()));
        }
    }

    /** tooltip of the header of a model column */
    public String getTableHeaderToolTipText(int column) {
        TableModel m = ((SortableTableModel) getModel()).model;
        return m instanceof ToolTipSupport ? ((ToolTipSupport) m).getToolTipText(column) : null;
    }

    /** renderer for the cells of columns that have no renderer of their own */
    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        defaultCellRenderer = renderer;
        repaint();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableColumn c = getColumnModel().getColumn(column);
        if (c.getCellRenderer() == null && defaultCellRenderer != null)
            return defaultCellRenderer;
        return super.getCellRenderer(row, column);
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        JTableHeader header = new JTableHeader(columnModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                int column = columnAtPoint(e.getPoint());
                return column < 0 ? null : getTableHeaderToolTipText(convertColumnIndexToModel(column));
            }
        };
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int column = header.columnAtPoint(e.getPoint());
                if (column >= 0 && SwingUtilities.isLeftMouseButton(e) && header.getResizingColumn() == null)
                    ((SortableTableModel) getModel()).toggleSort(convertColumnIndexToModel(column));
            }
        });
        return header;
    }
}
