/*
 * Lets a vertical ScrollView leave horizontal drags to its children by comparing how far a gesture
 * has travelled along each axis.
 */
package com.evvivo.ibraceletplus.rungps.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

// 双向 滑动ScrollView
public class ScrollViewEx extends ScrollView {

	private float xDistance; //上下或左右滑动的领域
	private float yDistance;
	private float xLast;
	private float yLast;

	public ScrollViewEx(Context context) {
		super(context);
	}

	public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new touch restarts the travel totals, so earlier gestures don't sway the
			// choice.
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();

			xDistance += Math.abs(curX - xLast);//只拖动，不松手
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;
			// Moves of (10,2) then (8,3) total 18 across and 5 down, so the event is not
			// intercepted; otherwise ScrollView decides as usual.
			if (xDistance > yDistance) {//横向 屏蔽掉
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
