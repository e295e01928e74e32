/*
 * Keeps the selected item in one plain, unsynchronized field.
 */
package com.daltevex.selection.implementation;

import com.daltevex.selection.MutableSingleSelection;

import java.util.Objects;

public class SimpleSingleSelection<T> implements MutableSingleSelection<T> {
    private T selected;

    @Override
    public T getSelected() {
        return selected;
    }

    @Override
    public void setSelected(T selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected(T item) {
        // Compares with equals and is null-safe, so with nothing selected isSelected(null) is
        // true.
        return Objects.equals(selected, item);
    }
}
