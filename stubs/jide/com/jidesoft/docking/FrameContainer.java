package com.jidesoft.docking;

import com.jidesoft.swing.JideTabbedPane;

/** Stands in for the commercial JIDE FrameContainer: the tabbed pane holding the frames docked on one side. */
public class FrameContainer extends JideTabbedPane {
    /** set while a tab is inserted: the selection that comes with it is no activation */
    boolean adding;

    /** A right click on a tab brings its frame to front, before the tab's popup menu opens. */
    public FrameContainer(DockingManager manager) {
        setRightClickSelect(true);
    }

    /** Adds the frame as a tab after the frames whose init index is not greater than its own. */
    public void addTab(DockableFrame frame) {
        int i = 0;
        while (i < getTabCount() && getFrame(i).getContext().initIndex <= frame.getContext().initIndex)
            i++;
        adding = true;
        insertTab(frame.shownTabTitle(), frame.icon, frame, frame.getToolTipText(), i);
        adding = false;
        // the selection may have filled a frame whose content added tabs of its own
        setBackgroundAt(indexOfComponent(frame), frame.tabBackground);
    }

    public DockableFrame getFrame(int index) {
        return (DockableFrame) getComponentAt(index);
    }

    public DockableFrame getSelectedFrame() {
        return (DockableFrame) getSelectedComponent();
    }

    void updateTab(DockableFrame frame) {
        int i = indexOfComponent(frame);
        setTitleAt(i, frame.shownTabTitle());
        setIconAt(i, frame.icon);
        setBackgroundAt(i, frame.tabBackground);
        setToolTipTextAt(i, frame.getToolTipText());
    }
}
