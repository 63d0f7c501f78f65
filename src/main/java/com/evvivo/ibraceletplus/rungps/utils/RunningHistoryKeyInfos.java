/*
 * Indexes RunningHistoryKeyInfoItem summaries by running_id in a HashMap; a repeated id replaces
 * the earlier item, and getAllItem returns the live map.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.HashMap;

public class RunningHistoryKeyInfos {

		private HashMap<String, RunningHistoryKeyInfoItem> mapItem = new HashMap<String, RunningHistoryKeyInfoItem>();

		public HashMap<String, RunningHistoryKeyInfoItem>  getAllItem(){
			return mapItem;
		}

		public void addItem(String running_id, RunningHistoryKeyInfoItem item) {
			mapItem.put(running_id, item);
		}

	}
