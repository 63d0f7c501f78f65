// Stands in for the HListView library's AbsHListView (it.sephiroth.android.library.widget): a horizontal
// scrolling row of item views that tells its OnScrollListener which items are in view after every layout
// and scroll.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class AbsHListView extends HorizontalScrollView {
	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;

		void onScrollStateChanged(AbsHListView view, int scrollState);

		void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	final LinearLayout items;
	int pendingSelection = -1;
	private OnScrollListener listener;

	AbsHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.HORIZONTAL);
		addView(items);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingSelection >= 0 && pendingSelection < items.getChildCount()) {
			scrollTo(items.getChildAt(pendingSelection).getLeft(), 0);
		}
		pendingSelection = -1;
		reportScroll();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		reportScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch scroll is reported on finger down; the library, like AbsListView, reports it only
		// once a drag passes the touch slop.
		if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			listener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		} else if (listener != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
			// Idle comes as the finger lifts, even mid-fling; the library reports
			// SCROLL_STATE_FLING first and idle once the fling ends.
			listener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
		}
		return super.onTouchEvent(event);
	}

	private void reportScroll() {
		if (listener == null || getWidth() == 0) {
			return;
		}
		int first = -1, visible = 0;
		for (int i = 0; i < items.getChildCount(); i++) {
			View child = items.getChildAt(i);
			if (child.getRight() > getScrollX() && child.getLeft() < getScrollX() + getWidth()) {
				if (first < 0) {
					first = i;
				}
				visible++;
			}
		}
		listener.onScroll(this, Math.max(first, 0), visible, items.getChildCount());
	}
}
