package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Stands in for the commercial JIDE class of that name: shows a popup, filled by the customizers, on
 * a popup click of the table's header. It replaces an installer set up on the same header before.
 */
public class TableHeaderPopupMenuInstaller extends MouseAdapter {
    private final JTable table;
    private final List<TableColumnChooserPopupMenuCustomizer> customizers = new ArrayList<>();

    public TableHeaderPopupMenuInstaller(JTable table) {
        this.table = table;
        JTableHeader header = table.getTableHeader();
        Object old = header.getClientProperty(TableHeaderPopupMenuInstaller.class);
        if (old != null)
            header.removeMouseListener((MouseAdapter) old);
        header.putClientProperty(TableHeaderPopupMenuInstaller.class, this);
        header.addMouseListener(this);
    }

    public void addTableHeaderPopupMenuCustomizer(TableColumnChooserPopupMenuCustomizer customizer) {
        customizers.add(customizer);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger())
            return;
        JPopupMenu menu = new JPopupMenu();
        for (TableColumnChooserPopupMenuCustomizer c : customizers)
            c.customize(table, menu);
        if (menu.getComponentCount() > 0)
            menu.show(e.getComponent(), e.getX(), e.getY());
    }
}
