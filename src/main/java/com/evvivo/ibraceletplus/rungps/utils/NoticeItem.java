/*
 * Read-only holder of a notice's content and date strings; the constructor keeps only those two of
 * its arguments.
 */
package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One stored notice.
 */
public class NoticeItem {

	private String mContent;
	private String mDate;

	public NoticeItem(int id, String content, String addDate) {
		this.mContent = content;
		this.mDate = addDate;
	}

	public String getmContent() {
		return mContent;
	}

	public String getmDate() {
		return mDate;
	}
}
