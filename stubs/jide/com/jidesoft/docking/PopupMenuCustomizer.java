package com.jidesoft.docking;

import javax.swing.JPopupMenu;

/** Stands in for the commercial JIDE PopupMenuCustomizer: fills the context menu of a frame's tab. */
public interface PopupMenuCustomizer {
    void customizePopupMenu(JPopupMenu menu, DockingManager manager, DockableFrame frame, boolean onContentPane);
}
