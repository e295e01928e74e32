package com.jidesoft.grid;

/** Stands in for the commercial JIDE interface of that name: a table model with column header tooltips. */
public interface ToolTipSupport {
    String getToolTipText(int column);
}
