package com.lanratra.wheel.widget;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {

    /** Return number of items */
    int getItemsCount();

    /** Return number of maximum text length */
    int getMaximumLength();

    /** Return a item's text value
     * @param index the item index
     * @return the item text value
     */
    String getItem(int index);
}
