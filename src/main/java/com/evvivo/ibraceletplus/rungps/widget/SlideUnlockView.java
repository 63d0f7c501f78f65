/*
 * Draws a rounded track with a centred hint and a thumb as wide as the view is high, whose left
 * edge is thumbX. A drag must start on the thumb, and moves clamp thumbX to 0..maxX. On release,
 * the listener hears whether the thumb reached the end.
 */
package com.evvivo.ibraceletplus.rungps.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

/**
 * 滑动解锁条：把左边的滑块拖到最右端即解锁，回调 setUnLocked(true)；
 * 没拖到头就松手，滑块回到起点并回调 setUnLocked(false)。reset() 让滑块回到起点。
 */
public class SlideUnlockView extends View {

	public interface OnUnLockListener {
		void setUnLocked(boolean unlocked);
	}

	private OnUnLockListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();
	private String tips;
	private float thumbX = 0;
	/**
	 * Finger position inside the thumb at touch-down, so the thumb keeps that offset instead of
	 * jumping to the finger.
	 */
	private float downOffset;
	private boolean dragging = false;

	public SlideUnlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tips = context.getString(R.string.slide_unlock_tips);
	}

	public void setOnUnLockListener(OnUnLockListener listener) {
		this.listener = listener;
	}

	public void reset() {
		thumbX = 0;
		dragging = false;
		invalidate();
	}

	private float maxX() {
		// The thumb is height wide, so its left edge stops at width minus height; 280 by 56 gives
		// 224.
		return getWidth() - getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (280 * density), widthMeasureSpec),
				resolveSize((int) (56 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float r = h / 2;
		// 轨道
		rect.set(0, 0, getWidth(), h);
		paint.setColor(Color.argb(0xAA, 0x33, 0x33, 0x33));
		canvas.drawRoundRect(rect, r, r, paint);
		// 提示文字
		paint.setColor(Color.WHITE);
		paint.setTextSize(h / 3);
		paint.setTextAlign(Paint.Align.CENTER);
		// (width + height) / 2 centres the text in the part to the right of the thumb's start
		// spot, and the descent/ascent term centres it vertically.
		canvas.drawText(tips, (getWidth() + h) / 2, r - (paint.descent() + paint.ascent()) / 2, paint);
		// 滑块
		rect.set(thumbX, 0, thumbX + h, h);
		paint.setColor(Color.rgb(0xFF, 0x98, 0x00));
		canvas.drawRoundRect(rect, r, r, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 只有按在滑块上才开始拖动
			if (event.getX() < thumbX || event.getX() > thumbX + getHeight())
				return false;
			dragging = true;
			downOffset = event.getX() - thumbX;
			// Stops a scrolling parent from taking the horizontal drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				thumbX = Math.max(0, Math.min(maxX(), event.getX() - downOffset));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging)
				return true;
			dragging = false;
			// ACTION_MOVE clamps thumbX to maxX, so a full drag lands exactly there.
			boolean unlocked = thumbX >= maxX();
			if (!unlocked)
				thumbX = 0;
			invalidate();
			if (listener != null)
				listener.setUnLocked(unlocked);
			return true;
		}
		// Other actions go to the default View handling.
		return super.onTouchEvent(event);
	}
}
