package com.jidesoft.chart.annotation;

import javax.swing.JLabel;

/** Stands in for the commercial JIDE class of that name: a chart title, laid out centred above the plot. */
public class AutoPositionedLabel extends JLabel {
    public AutoPositionedLabel() {
        setHorizontalAlignment(CENTER);
    }
}
