package com.daltevex.treemap;

/**
 * A column of the table a treemap shows: its index in the table and its name.
 */
public class TreeMapField {
    /**
     * The position of this column in the table the treemap shows.
     */
    private final int index;
    private final String name;

    public TreeMapField(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
