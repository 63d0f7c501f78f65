/*
 * Keeps sport history items in a map keyed by a string. The getter returns the live map, so
 * changes callers make to it show here.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.HashMap;

public class SportHistory {
    private HashMap<String, SportHistoryItem>   mapHistoryItem=new HashMap<String, SportHistoryItem>();
    public HashMap<String, SportHistoryItem> getAlHistoryItem() {
        return mapHistoryItem;
    }

    public void addHistoryItem(String index,SportHistoryItem item) {
        mapHistoryItem.put(index, item);
    }
}
