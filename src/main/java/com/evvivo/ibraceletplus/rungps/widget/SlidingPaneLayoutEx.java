/*
 * Widens the support-library SlidingPaneLayout's touch handling so the pane only takes over a drag
 * that began near the left edge; moves from gestures that started further right are not
 * intercepted, so child views keep them.
 */
package com.evvivo.ibraceletplus.rungps.widget;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingPaneLayoutEx extends SlidingPaneLayout {
    private float xLast;

    public SlidingPaneLayoutEx(Context context) {
        super(context);
    }
    public SlidingPaneLayoutEx(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    public SlidingPaneLayoutEx(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xLast = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // xLast is the x of the last ACTION_DOWN; for a press at x=120, every later move
                // skips super and children get it, while a press at x<=50 lets super decide.
                if (xLast > 50)
                    return false;

                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
