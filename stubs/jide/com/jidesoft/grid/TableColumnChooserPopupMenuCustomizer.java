package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Stands in for the commercial JIDE class of that name: adds one check box per column to a header
 * popup; unticking hides the column, ticking shows it again (at the end).
 */
public class TableColumnChooserPopupMenuCustomizer {
    private final List<TableColumn> hidden = new ArrayList<>();

    void customize(JTable table, JPopupMenu menu) {
        for (TableColumn c : Collections.list(table.getColumnModel().getColumns()))
            menu.add(item(table, c, true));
        for (TableColumn c : hidden)
            menu.add(item(table, c, false));
    }

    private JCheckBoxMenuItem item(JTable table, TableColumn column, boolean shown) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(column.getHeaderValue()), shown);
        item.addActionListener(e -> {
            if (item.isSelected()) {
                hidden.remove(column);
                table.addColumn(column);
            } else {
                hidden.add(column);
                table.removeColumn(column);
            }
        });
        return item;
    }
}
