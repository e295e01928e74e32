package com.jidesoft.docking;

/** Stands in for the commercial JIDE DockableHolder: a window that owns a docking manager. */
public interface DockableHolder {
    DockingManager getDockingManager();
}
