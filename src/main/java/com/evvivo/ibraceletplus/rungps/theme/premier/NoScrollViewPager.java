/*
 * A ViewPager that can turn off swipe paging with one flag while still allowing page changes from
 * code.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 向导用的 ViewPager：noScroll 为 true 时不能手势翻页，只能由代码 setCurrentItem 切换。
 */
public class NoScrollViewPager extends ViewPager {

	private boolean noScroll = false;

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false from both touch methods stops the pager from starting a drag, so a swipe
		// never turns the page.
		if (noScroll)
			return false;
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (noScroll)
			return false;
		return super.onInterceptTouchEvent(ev);
	}
}
