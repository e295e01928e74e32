package com.jidesoft.docking.event;

import com.jidesoft.docking.DockableFrame;

import java.awt.AWTEvent;

/** Stands in for the commercial JIDE DockableFrameEvent: a frame was shown, activated or slid out. */
public class DockableFrameEvent extends AWTEvent {
    public static final int DOCKABLE_FRAME_SHOWN = RESERVED_ID_MAX + 5001, DOCKABLE_FRAME_ACTIVATED = RESERVED_ID_MAX + 5002,
            DOCKABLE_FRAME_AUTOHIDE_SHOWING = RESERVED_ID_MAX + 5003;

    public DockableFrameEvent(DockableFrame source, int id) {
        super(source, id);
    }
}
