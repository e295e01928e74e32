package com.jidesoft.docking.event;

import java.util.EventListener;

/** Stands in for the commercial JIDE DockableFrameListener. */
public interface DockableFrameListener extends EventListener {
    void dockableFrameShown(DockableFrameEvent e);

    void dockableFrameActivated(DockableFrameEvent e);

    void dockableFrameAutohideShowing(DockableFrameEvent e);
}
