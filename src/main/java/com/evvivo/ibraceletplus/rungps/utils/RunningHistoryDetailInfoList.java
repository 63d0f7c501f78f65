/*
 * Collects RunningHistoryDetailInfoItem points in insertion order; getAllItem returns the backing
 * list itself.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.ArrayList;

public class RunningHistoryDetailInfoList {

        private ArrayList<RunningHistoryDetailInfoItem> mapItem = new ArrayList<RunningHistoryDetailInfoItem>();

        public ArrayList<RunningHistoryDetailInfoItem> getAllItem(){
            return mapItem;
        }

        public void addItem(RunningHistoryDetailInfoItem item) {
        mapItem.add(item);
    }

}
