/*
 * Collects sport history info items in a list that keeps insertion order and allows duplicates.
 * The getter returns the live list.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.ArrayList;

public class SportHistoryInfos {
    private ArrayList<SportHistoryInfoItem>   mapItem=new ArrayList<SportHistoryInfoItem>();
    public ArrayList<SportHistoryInfoItem> getAllItem() {
        return mapItem;
    }

    public void addItem(String index, SportHistoryInfoItem item) {
        mapItem.add(item);
    }
}
