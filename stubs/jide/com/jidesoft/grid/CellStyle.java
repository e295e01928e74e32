package com.jidesoft.grid;

import java.awt.Color;

/** Stands in for the commercial JIDE class of that name: how a table cell is painted. */
public class CellStyle {
    private Color background;

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }
}
