/*
 * Draws a horizontal progress bar: a background strip, then a fill whose width follows a
 * percentage. Colors are stored as resource ids and turned into two fill paints by initVariable.
 * That method runs at construction and again whenever a color setter changes an id. onDraw reads
 * the stored percentage and the view size on every pass.
 */
package com.evvivo.ibraceletplus.rungps.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

/**
 * 运动目标 判断达成任务进度
 */
public class RunningTargetProgressBar extends View {
    private Paint mBgPaint;
    private Paint mStateWeakPaint;
    private int mBarBgColor;
    private int mBarColor;
    private RectF bgRect;
    private int mBorder;
    private int mLeftPadding;
    private int mTopPadding;
    private int mProgress;

    public RunningTargetProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These are color resource ids, not ARGB values; getColor resolves them in initVariable,
        // so the setters expect ids too.
        mBarBgColor = R.color.grey;
        mBarColor = R.color.white;
        initAttrs(context,attrs);
        initVariable();
    }
    private void initVariable(){
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(this.getResources().getColor(mBarBgColor));
        mBgPaint.setStyle(Paint.Style.FILL);

        mStateWeakPaint = new Paint();
        mStateWeakPaint.setAntiAlias(true);
        mStateWeakPaint.setColor(this.getResources().getColor(mBarColor));
        mStateWeakPaint.setStyle(Paint.Style.FILL);
        bgRect = new RectF();
        mLeftPadding = 0;
        mTopPadding = 15;
        mBorder = 5;

    }

    private void initAttrs(Context context, AttributeSet attrs) {
    }
    @Override
    protected void onDraw(Canvas canvas){
        // The background reaches mBorder pixels above and below the fill, which is inset by
        // mTopPadding from the top and the bottom.
        bgRect.left = mLeftPadding;
        bgRect.top = mTopPadding - mBorder;
        bgRect.right = this.getWidth() - mLeftPadding;
        bgRect.bottom = this.getHeight() - mTopPadding + mBorder;
        canvas.drawRect(bgRect, mBgPaint);
        bgRect.left = mLeftPadding + mBorder;
        bgRect.top = mTopPadding ;
        bgRect.right = this.getWidth() - mLeftPadding - mBorder;
        bgRect.bottom = this.getHeight() - mTopPadding;
        // The fill's right edge is a share of the whole view width: width 200 at 40 percent ends
        // at 80.
        bgRect.right = (this.getWidth() * mProgress) / 100;
        canvas.drawRect(bgRect, mStateWeakPaint);
    }

    public void setProgress(int percentage){
        mProgress = percentage;
    }
    public void setBarBgColor(int color){
        mBarBgColor = color;
        initVariable();
    }
    public void setBarColor(int color){
        mBarColor = color;
        initVariable();
    }

}
