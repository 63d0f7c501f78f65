/*
 * Draws a circular progress gauge with text in the middle. The constructor reads sizes and colors
 * from styleable attributes, derives the ring radii and builds the paints. onDraw then paints a
 * thin background circle, a full background ring, a darker arc for the current progress starting
 * at twelve o'clock, the count in the center and the title above it. setProgress is the only place
 * that supplies progress and text, and it asks for a redraw. Progress is measured against
 * mTotalProgress of 100.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

public class DupSportTasksView extends View{
	
	private float mRadius;
	private float mRingRadius;
	private float mStrokeWidth;
	private int mRingColor;
	private int mRingBgColor;
	
	private float mOuterRingRadius;
	private float mOuterStrokeWidth;
	private int mOuterRingColor;
	
	private int mDataTextColor;
	private int mDescTextColor;
	
	private String mCount;
	private String mTitle;
	private String mSubTitle;
	private String mPurposeCount;
	
	private int mXCenter;
    private int mYCenter;
    private float mTxtHeight;
    private float mTxtWidth;
    /**
     * Value of a full turn; progress maps to progress * 360 / 100 degrees.
     */
    private int mTotalProgress = 100;
    private float mProgress;
    private Paint mRingBgPaint;
    private Paint mRingPaint;
    private Paint mOuterRingPaint;
    private Paint mDataTextPaint;
    private Paint mDescTextPaint;
    /**
     * Built on the first draw and then kept, so its center stays at the point computed in that
     * first onDraw.
     */
    private SweepGradient mRingShader = null;

    
    private Paint   mClockLightPaint;
    private Paint   mClockGreyPaint;
    private Paint   mClockGreyPaint2;
    
	@SuppressLint("Recycle")
	public DupSportTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttrs(context, attrs);
		initVariable();
	}
	
	/**
     * 初始化属性
     * @param context Context
     * @param attrs AttributeSet
     */
    private void initAttrs(Context context, AttributeSet attrs)
    {
        // Each default below applies when the layout leaves that attribute out; getDimension
        // returns pixels, so the defaults 80, 5 and 20 are pixel sizes.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GZSportTasksView, 0, 0);

        // 圆环半径         背景的半径＋宽度＝总体半径
        mRadius = typedArray.getDimension(R.styleable.GZSportTasksView_radius2, 80);

        // 圆环的颜色
        mRingColor = typedArray.getColor(R.styleable.GZSportTasksView_ringColor2, Color.WHITE);

        // 圆环背景的颜色
        mRingBgColor = typedArray.getColor(R.styleable.GZSportTasksView_ringBgColor2, Color.WHITE);

        // 圆环的宽度
        mStrokeWidth = typedArray.getDimension(R.styleable.GZSportTasksView_strokeWidth2, 5);

        // 外圆的颜色
        mOuterRingColor = typedArray.getColor(R.styleable.GZSportTasksView_outRingColor2, Color.WHITE);

        // 外圆的宽度
        mOuterStrokeWidth = typedArray.getDimension(R.styleable.GZSportTasksView_outStrokeWidth2, 20);
        
        // 数字的颜色
        mDataTextColor = typedArray.getColor(R.styleable.GZSportTasksView_dataTextColor2, Color.WHITE);

        // 描述文字的颜色
        mDescTextColor = typedArray.getColor(R.styleable.GZSportTasksView_descTextColor2, Color.WHITE);

        // 进度圆环的半径
        mRingRadius = mRadius + mStrokeWidth / 2;
        
        // Outer ring radius is mRadius plus half the outer stroke: 80 + 20 / 2 = 90 with defaults,
        // so a stroke centered on it runs from 80 to 100. The ring radius above follows the same
        // rule: 80 + 5 / 2 = 82.5.
        mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
    }
    
    /**
     * 初始化画笔
     */
    private void initVariable()
    {
        mRingBgPaint = new Paint();
        mRingBgPaint.setAntiAlias(true);
        mRingBgPaint.setColor(mRingBgColor);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(mStrokeWidth);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);
        
        mOuterRingPaint = new Paint();
        mOuterRingPaint.setAntiAlias(true);
        mOuterRingPaint.setColor(mOuterRingColor);
        mOuterRingPaint.setStyle(Paint.Style.STROKE);
        mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);

        mDataTextPaint = new Paint();
        mDataTextPaint.setAntiAlias(true);
        mDataTextPaint.setStyle(Paint.Style.FILL);
        mDataTextPaint.setColor(getResources().getColor(R.color.activity_bg_deep));
        // Count text size is half the radius, 40 px with the default 80.
        mDataTextPaint.setTextSize(mRadius/2);

        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(getResources().getColor(R.color.activity_bg_deep));
        // Description text is an eighth of the radius, 10 px by default.
        mDescTextPaint.setTextSize(mRadius/8);
        
        mClockGreyPaint = new Paint();
        mClockGreyPaint.setAntiAlias(true);
        mClockGreyPaint.setColor(getResources().getColor(R.color.activity_ring_gray));
        mClockGreyPaint.setStyle(Paint.Style.STROKE);
        // Three quarters of the outer stroke, 15 px with the default 20; mClockLightPaint uses the
        // same width so the progress arc covers the same band.
        mClockGreyPaint.setStrokeWidth((float) ((float)mOuterStrokeWidth*3.0/4.0));
        
        mClockGreyPaint2 = new Paint();
        mClockGreyPaint2.setAntiAlias(true);
        mClockGreyPaint2.setColor(getResources().getColor(R.color.activity_bg_item));
        mClockGreyPaint2.setStyle(Paint.Style.STROKE);
        mClockGreyPaint2.setStrokeWidth(2);
        
        mClockLightPaint = new Paint();
        mClockLightPaint.setAntiAlias(true);
        mClockLightPaint.setColor(getResources().getColor(R.color.activity_bg_deep));
        mClockLightPaint.setStyle(Paint.Style.STROKE);
        mClockLightPaint.setStrokeWidth((float) ((float)mOuterStrokeWidth*3.0/4.0));
        
        Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
        // Line height of the count font, rounded up; onDraw uses it to place the count vertically.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Center is recomputed on every draw from the view's current size.
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;

        if (mRingShader == null)
        {
            // / 角度       把一个渲染图像固定在一个环形上  前两个一对  中心
            mRingShader = new SweepGradient(mXCenter, mYCenter,
                    new int[]{Color.YELLOW, Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW}, null);
            // Only mRingPaint gets the gradient; the other paints keep their plain colors.
            mRingPaint.setShader(mRingShader);
        }

        // 画圆环背景
        RectF oval = new RectF();
        oval.left = mXCenter - mOuterRingRadius;
        oval.top = mYCenter - mOuterRingRadius;
        oval.right = mXCenter + mOuterRingRadius;
        oval.bottom = mYCenter + mOuterRingRadius;
        
        //画圆背景
        canvas.drawCircle(mXCenter, mYCenter, mRadius+mStrokeWidth+20, mClockGreyPaint2);
        
        // Full ring in the background color, stroked on the outer ring radius. The circle drawn
        // just before it has radius mRadius + mStrokeWidth + 20, which is 105 px with defaults.
        canvas.drawArc(oval, -90, 360, false, mRingBgPaint);

        // A negative progress skips the arc and both texts; zero draws the texts but no arc.
        if (mProgress >= 0)
        {
            oval = new RectF();
            oval.left = mXCenter - mOuterRingRadius;
            oval.top = mYCenter - mOuterRingRadius;
            oval.right = mXCenter+ mOuterRingRadius;
            oval.bottom = mYCenter + mOuterRingRadius;
            /*从十二点位置开始画出进度弧，颜色较深
             * */
            if (mProgress > 0)
            {
                // Sweeps clockwise from -90 degrees, which is twelve o'clock; e.g. progress 25
                // gives 25 * 360 / 100 = 90 degrees, ending at three o'clock. Progress above 100
                // sweeps more than a full turn.
                canvas.drawArc(oval, -90, mProgress * 360 / mTotalProgress, false, mClockLightPaint);
            }


            // 设置数字
            if (mCount != null)
            {
                mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
                // Half the measured width is subtracted to center the text horizontally, and the
                // baseline sits a quarter of a line height below center.
                canvas.drawText(mCount, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mDataTextPaint);
            }
            
            // 设置描述文字
            if (mTitle != null)
            {
                mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());
                Paint.FontMetrics fm2 = mDescTextPaint.getFontMetrics();
                // Line height of the description font, measured again on every draw.
                int mTxtHeight1 = (int) Math.ceil(fm2.descent - fm2.ascent);
                // Baseline sits three title line heights above center, e.g. 36 px above it with a
                // 12 px line height.
                canvas.drawText(mTitle, mXCenter - mTxtWidth / 2, mYCenter - (3 * mTxtHeight1), mDescTextPaint);
            }
        }
    }

    /**
     * 设置进度条
     * @param progress 当前进度
     * @param count    步数
     * @param title    描述数据
     */
    public void setProgress(float progress, String count, String title, String subTitle, String purpose)
    {
        mProgress = progress;
        mCount = count;
        mTitle = title;
        mSubTitle = subTitle;
        mPurposeCount = purpose;
        
        // postInvalidate queues onDraw through the view's message queue, so setProgress can be
        // called from a thread other than the UI thread.
        postInvalidate();
    }
}
