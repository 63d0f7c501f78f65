/*
 * Collects HealthDataHistoryInfoItem objects in the order they are added, keeping duplicates.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.ArrayList;

public class HealthDataHistoryInfos {

		private ArrayList<HealthDataHistoryInfoItem> mapItem = new ArrayList<HealthDataHistoryInfoItem>();

		/**
		 * Returns the backing list itself, so changes made through it show here.
		 */
		public ArrayList<HealthDataHistoryInfoItem> getAllItem(){
			return mapItem;
		}

		public void addItem(String id, HealthDataHistoryInfoItem item) {
			mapItem.add(item);
		}

	}
