/*
 * A small state machine (DONE, PULL, RELEASE, REFRESHING) driven from the touch handlers through
 * showHeader, which also moves the first child and updates the optional arrow and tips views.
 * Pulling works only while canPull holds and the content is scrolled to the top. Other touches go
 * to the normal ScrollView handling.
 */
package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.R;

/**
 * 下拉刷新的 ScrollView。在顶部向下拉时内容跟着下移，箭头和提示文字显示出来；
 * 拉过 refreshDistance（60dp）后松手回调 onRefreshListener.refresh()，直到 stopRefresh() 复原。
 * 提示可以放在内容里，也可以放在本控件下面（内容下移后露出）。
 */
public class PullScrollView extends ScrollView {

	public interface onRefreshListener {
		void refresh();
	}

	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private ImageView arrow;
	private TextView tips;
	/**
	 * When true, the view acts as a plain ScrollView.
	 */
	private boolean nopull = false;
	private onRefreshListener listener;
	private int state = DONE;
	private float startY;
	private int touchSlop;
	private float refreshDistance;

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshDistance = 60 * getResources().getDisplayMetrics().density;
	}

	public void setParameter(ImageView arrow, TextView tips) {
		this.arrow = arrow;
		this.tips = tips;
		// Hides the header views right away and resets the state.
		showHeader(DONE, 0);
	}

	public void setNopull(boolean nopull) {
		this.nopull = nopull;
	}

	public void setOnRefreshListener(onRefreshListener listener) {
		this.listener = listener;
	}

	public void stopRefresh() {
		showHeader(DONE, 0);
	}

	private boolean canPull() {
		return !nopull && listener != null && state != REFRESHING && getChildCount() > 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (canPull()) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// The start is also recorded here, since a child that takes the down event keeps
				// it from onTouchEvent.
				startY = ev.getY();
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE && getScrollY() == 0
					&& ev.getY() - startY > touchSlop) {
				// Taking the gesture only for a downward move past the touch slop at the top
				// leaves taps and upward scrolls to the children.
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull())
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (getScrollY() > 0) {
				// While the content is scrolled, the start follows the finger, so the pull is
				// measured from where the top was reached.
				startY = ev.getY();
				break;
			}
			// 拉动距离减半，手感更重
			float offset = (ev.getY() - startY) / 2;
			// At density 2 the limit is 120px: a 200px finger move gives offset 100, which is
			// PULL, and 260px gives 130, which is RELEASE.
			if (offset > 0) {
				showHeader(offset >= refreshDistance ? RELEASE : PULL, offset);
				return true;
			}
			// Moving back above the start collapses the header.
			if (state != DONE)
				showHeader(DONE, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == RELEASE) {
				// 刷新期间内容停在下移 refreshDistance 的位置，露出提示
				showHeader(REFRESHING, refreshDistance);
				// The state stays REFRESHING, so canPull is false and touches scroll normally
				// until stopRefresh.
				listener.refresh();
				return true;
			}
			if (state == PULL) {
				showHeader(DONE, 0);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void showHeader(int newState, float offset) {
		state = newState;
		if (getChildCount() > 0)
			getChildAt(0).setTranslationY(offset);
		if (arrow != null) {
			arrow.setVisibility(newState == PULL || newState == RELEASE ? View.VISIBLE : View.GONE);
			arrow.setRotation(newState == RELEASE ? 180 : 0);
		}
		if (tips != null) {
			tips.setVisibility(newState == DONE ? View.GONE : View.VISIBLE);
			if (newState == PULL)
				tips.setText(R.string.pull_scroll_pull);
			else if (newState == RELEASE)
				tips.setText(R.string.pull_scroll_release);
			else if (newState == REFRESHING)
				tips.setText(R.string.pull_scroll_refreshing);
		}
	}
}
