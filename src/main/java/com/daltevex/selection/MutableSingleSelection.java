package com.daltevex.selection;

/**
 * Holds at most one selected item.
 */
public interface MutableSingleSelection<T> {
    /**
     * Returns null when nothing is selected.
     */
    T getSelected();

    void setSelected(T selected);

    boolean isSelected(T item);
}
