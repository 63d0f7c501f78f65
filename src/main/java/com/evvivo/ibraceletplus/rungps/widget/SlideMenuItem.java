package com.evvivo.ibraceletplus.rungps.widget;

/**
 * One entry of the side menu: its row type, icon, title, menu id and state (1 = selected).
 */
public class SlideMenuItem {

	private int mType;
	private int mIconRes;
	private String mTitle;
	private int mId;
	private int mState;

	/**
	 * There are no setters, so a changed state or title needs a new item.
	 */
	public SlideMenuItem(int type, int iconRes, String title, int id, int state) {
		mType = type;
		mIconRes = iconRes;
		mTitle = title;
		mId = id;
		mState = state;
	}

	public int getmType() {
		return mType;
	}

	public int getmIconRes() {
		return mIconRes;
	}

	public String getmTitle() {
		return mTitle;
	}

	public int getmState() {
		return mState;
	}
}
