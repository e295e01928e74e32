package com.jidesoft.docking;

/** Stands in for the commercial JIDE DockContext: the side, mode and order in which a manager places a frame. */
public class DockContext {
    public static final int DOCK_SIDE_CENTER = 0, DOCK_SIDE_NORTH = 1, DOCK_SIDE_SOUTH = 2, DOCK_SIDE_WEST = 3, DOCK_SIDE_EAST = 4;
    public static final int STATE_FRAMEDOCKED = 0, STATE_AUTOHIDE = 1;

    int initSide, initMode, initIndex, autohideWidth;

    public void setInitSide(int side) {
        initSide = side;
    }

    public void setInitMode(int mode) {
        initMode = mode;
    }

    /** Frames on one side are ordered by this index; equal indexes keep the order they were added in. */
    public void setInitIndex(int index) {
        initIndex = index;
    }

    /** Width (height on the north and south sides) of the slid-out frame; 0 takes its preferred size. */
    public void setAutohideWidth(int width) {
        autohideWidth = width;
    }
}
