/*
 * Draws a horizontal bar with rounded right ends: a full-width background track and, when
 * isComplete, a progress bar sized from timeInt against maxTime, with its time text aligned to the
 * bar's end. When isComplete is false, it draws a hint string chosen by distanceUnit followed by
 * the text instead. setProgress stores the values and starts a one-second animation;
 * HistogramAnimation writes aniProgress, which grows the bar's length from 0 to full.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

public class HistogramView extends View {

	/**
	 * 画笔
	 */
	private Paint textPaint;
	private Paint progressPaint;
	private Paint bgPaint;
	private HistogramAnimation ani;
	/**
	 * 文本高度
	 */
	private float textHeight;
	private String time = "";
	private int distanceUnit = 0;

	private float aniProgress = 1;

	/**
	 * 时间
	 */
	private long timeInt;
	/**
	 * 最大时间
	 */
	private long maxTime;
	/**
	 * 是否已完成
	 */
	private boolean isComplete;

    public HistogramView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		ani = new HistogramAnimation();
		ani.setDuration(1000);
		textPaint = new Paint();
		textPaint.setStrokeWidth(dp2px(2));
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(getResources().getColor(R.color.history_sport_text));
		textPaint.setTextSize(sp2px(10));
		progressPaint = new Paint();
		progressPaint.setStrokeWidth(dp2px(5));
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setColor(getResources().getColor(R.color.history_sport_title));
		bgPaint = new Paint();
		bgPaint.setStrokeWidth(dp2px(1));
		bgPaint.setAntiAlias(true);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(getResources()
				.getColor(R.color.AaronLi_mode_item_bg));
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Full ascent-to-descent height, rounded up; onDraw uses a third of it to centre the text
        // roughly on the bar.
        textHeight = (float) Math.ceil(fm.descent - fm.ascent);

	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        P_width = getWidth();
        P_height = getHeight();

        // The rectangle stops half a height short, so the semicircle of radius height/2 completes
        // the track at the right edge.
        float lastWidth = P_width - P_height / 2;// 条幅的最大值（用于右边半圆的起点值）
        float textY = P_height / 2 + textHeight / 3;// 文本Y值

        RectF r = new RectF();
        // 背景条
        r.left = 0;
        r.top = 0;
        r.right = lastWidth;
        r.bottom = P_height;

        canvas.drawRect(r, bgPaint);

        // 右边半圆
        r.left = P_width - P_height;
        r.top = 0;
        r.right = P_width;
        r.bottom = P_height;
        // Starting at -90° and sweeping 180° fills the right half of the circle; useCenter makes a
        // solid wedge.
        canvas.drawArc(r, -90, 180, true, bgPaint);

		if (isComplete) {
			// Dividing by 1.2 × maxTime means timeInt equal to maxTime fills about 83% of the
			// track. For example, timeInt 60 and maxTime 100 give 0.5.
			float bl = timeInt / (maxTime * 1.2f);// 计算所占比例
			
			r.left = 0;
			r.top = 0;
			float p = bl * lastWidth;// 进度条的长度
			r.right =  aniProgress * p;
			r.bottom = P_height;
			canvas.drawRect(r, progressPaint);
			// The cap is centred on the bar's current end, so it moves with the animation.
			r.left = aniProgress * p - P_height / 2;
			r.top = 0;
			r.right = aniProgress * p + P_height / 2;
			r.bottom = P_height;
			canvas.drawArc(r, -90, 180, true, progressPaint);

			textWidth = SysUtils.getTextWidth(textPaint, time);
			// If the track is narrower than the text, the text starts at the left edge; otherwise
			// it ends at the bar's end (r.left + height/2).
			if (lastWidth < textWidth) {
				canvas.drawText(time, 0, textY, textPaint);
			} else {
				canvas.drawText(time, r.left + P_height / 2 - textWidth, textY, textPaint);
			}
		} else {
			// Units other than 0 and 1 draw no text.
			switch (distanceUnit) {
			case 0:
				canvas.drawText(getResources().getString(R.string.pace_tip) + time, 0, textY, textPaint);
				break;
			case 1:
				canvas.drawText(getResources().getString(R.string.pace_tip1) + time, 0, textY, textPaint);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 
	 * @param timeInt
	 *            时间
	 * @param time
	 *            文本
	 * @param maxTime
	 *            最大时间
	 */
	public void setProgress(long timeInt, String time, long maxTime, boolean isComplete, int distanceUnit) {
		// A zero maxTime is ignored, keeping the previous values and skipping the animation, so
		// onDraw never divides by zero.
		if (maxTime == 0) {
			return;
		}
		this.timeInt = timeInt;
		this.time = time;
		this.maxTime = maxTime;
		this.isComplete = isComplete;
		this.distanceUnit = distanceUnit;
		startAnimation(ani);
	}

	/**
	 * Refreshed from the view size at the start of every onDraw.
	 */
	private float P_width;
	private float P_height;
	/**
	 * 字符宽度
	 */
	private float textWidth;

	private int dp2px(int dpValue) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * scaledDensity also follows the user's font-size setting, unlike the density used by dp2px.
	 */
	private int sp2px(int spValue) {
		final float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	private class HistogramAnimation extends Animation {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if (interpolatedTime < 1.0f) {
				aniProgress = interpolatedTime;
			} else {
				aniProgress = 1;
			}
			postInvalidate();
		}
	}

}
