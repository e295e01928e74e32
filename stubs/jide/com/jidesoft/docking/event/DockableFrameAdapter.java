package com.jidesoft.docking.event;

/** Stands in for the commercial JIDE DockableFrameAdapter: a listener whose methods do nothing. */
public abstract class DockableFrameAdapter implements DockableFrameListener {
    public void dockableFrameShown(DockableFrameEvent e) {
    }

    public void dockableFrameActivated(DockableFrameEvent e) {
    }

    public void dockableFrameAutohideShowing(DockableFrameEvent e) {
    }
}
