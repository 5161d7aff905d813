package com.gallatec.transittracker.ui.adapter;

/**
 * An adapter whose rows all have one height, so a suggestion list can be sized from its count.
 */
public interface RowHeightProvider {
    /**
     * Height in pixels of every row. For example, 5 rows of 48 px need 240 px.
     */
    int getRowHeight();
}
