package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** Stands in for the commercial JIDE AutoHideContainer: the panel in which an autohide frame slides out over the layout. */
public class AutoHideContainer extends JPanel {
    AutoHideContainer() {
        super(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }
}
