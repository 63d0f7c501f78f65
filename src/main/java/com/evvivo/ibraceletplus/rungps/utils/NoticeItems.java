/*
 * Keeps NoticeItem objects in a HashMap keyed by Integer; adding under an existing key replaces
 * the earlier item.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.HashMap;

public class NoticeItems 	 {	
	
	private HashMap<Integer, NoticeItem> mapNoticeItems = new HashMap<Integer, NoticeItem>();
	
	public HashMap<Integer, NoticeItem> getAllNoticeItems()	{
		return mapNoticeItems;
	}
	
	public void addHistoryItem(Integer  key, NoticeItem  item)	 {
		mapNoticeItems.put(key, item);
	}

}
