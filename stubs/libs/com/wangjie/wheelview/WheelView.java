// Stands in for wangjie's WheelView (com.wangjie.wheelview): a vertical picker of strings that shows the
// selected row between OFFSET rows above and below, and settles on a row when scrolling stops.
package com.wangjie.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {
	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	/**
	 * Fixed at one row each side; the library's WheelView lets setOffset change it.
	 */
	private static final int OFFSET = 1;
	private final LinearLayout rows;
	private List<String> items = new ArrayList<String>();
	private int itemHeight;
	private int selectedIndex;
	private boolean scrollPending;
	private OnWheelViewListener listener;

	/** Waits until a fling has stopped, then snaps to the selected row and reports it. */
	private final Runnable settle = new Runnable() {
		private int lastY = -1;

		@Override
		public void run() {
			if (getScrollY() != lastY) {
				lastY = getScrollY();
				postDelayed(this, 50);
				return;
			}
			lastY = -1;
			smoothScrollTo(0, selectedIndex * itemHeight);
			if (listener != null && selectedIndex >= 0 && selectedIndex < items.size()) {
				listener.onSelected(selectedIndex, items.get(selectedIndex));
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows);
	}

	public void setItems(List<String> list) {
		items = new ArrayList<String>(list);
		rows.removeAllViews();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		// blank rows before the first item and after the last let both reach the middle
		for (int i = -OFFSET; i < items.size() + OFFSET; i++) {
			TextView row = new TextView(getContext());
			row.setText(i >= 0 && i < items.size() ? items.get(i) : "");
			row.setGravity(Gravity.CENTER);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			row.setPadding(padding, padding, padding, padding);
			rows.addView(row);
		}
		View first = rows.getChildAt(0);
		first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemHeight = first.getMeasuredHeight();
		refresh();
		requestLayout();
	}

	public void setSeletion(int position) {
		selectedIndex = position;
		scrollPending = true;
		refresh();
		requestLayout();
	}

	public int getSeletedIndex() {
		return selectedIndex;
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (itemHeight > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * (OFFSET * 2 + 1), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scrollPending && itemHeight > 0) {
			scrollPending = false;
			// Jumps straight to the row, where the library's WheelView scrolls there smoothly.
			scrollTo(0, selectedIndex * itemHeight);
			// a selection past either end shows (and so selects) the end row
			selectedIndex = Math.round((float) getScrollY() / itemHeight);
			refresh();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (itemHeight > 0 && !scrollPending && Math.round((float) t / itemHeight) != selectedIndex) {
			selectedIndex = Math.round((float) t / itemHeight);
			refresh();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			removeCallbacks(settle);
			post(settle);
		}
		return handled;
	}

	private void refresh() {
		for (int i = 0; i < rows.getChildCount(); i++) {
			((TextView) rows.getChildAt(i)).setTextColor(i - OFFSET == selectedIndex ? 0xFF0288CE : 0xFFBBBBBB);
		}
	}
}
