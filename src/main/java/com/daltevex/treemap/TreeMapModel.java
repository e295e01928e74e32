/*
 * Supplies the root that TreeMap lays out; a null root paints nothing.
 */
package com.daltevex.treemap;

public interface TreeMapModel {
    AbstractTreeMapNode getRoot();
}
