package com.jidesoft.grid;

/** Stands in for the commercial JIDE interface of that name: the style of each cell of a table. */
public interface StyleModel {
    CellStyle getCellStyleAt(int rowIndex, int columnIndex);

    boolean isCellStyleOn();
}
