/*
 * Keeps sleep segments in a map keyed by an Integer index. Adding under an existing index replaces
 * the earlier segment.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.HashMap;

public class SleepItemExs {
    private HashMap<Integer, SleepItemEx>   mapItems=new HashMap<Integer, SleepItemEx>();
    public HashMap<Integer, SleepItemEx> getAllItems() {
        return mapItems;
    }
    public void addItem(Integer index,SleepItemEx item) {
        mapItems.put(index, item);
    }
}
