package com.jidesoft.grid;

/** Stands in for the commercial JIDE interface of that name: a table model that styles its cells. */
public interface StyleModel {
    CellStyle getCellStyleAt(int rowIndex, int columnIndex);

    boolean isCellStyleOn();
}
