/*
 * Keeps sleep history items in a map keyed by a string. Adding under a key that already exists
 * replaces the earlier item.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.HashMap;

public class SleepHistory {
    private HashMap<String, SleepHistoryItem>   mapHistoryItem=new HashMap<String, SleepHistoryItem>();
    public HashMap<String, SleepHistoryItem> getAlHistoryItem() {
        return mapHistoryItem;
    }

    public void addHistoryItem(String index,SleepHistoryItem mSleepHistoryItem) {
        mapHistoryItem.put(index, mSleepHistoryItem);
    }
}
