package com.jidesoft.docking;

import com.jidesoft.swing.JideSplitPane;

/** Stands in for the commercial JIDE ContainerContainer: the split pane that holds a manager's frame containers. */
public class ContainerContainer extends JideSplitPane {
    public ContainerContainer(DockingManager manager) {
    }
}
