/*
 * Draws a small circular progress gauge: a shared ring bitmap from PremierMainFragment as the
 * background, then an arc swept clockwise from twelve o'clock in proportion to mProgress out of
 * mTotalProgress (fixed at 100), with a count below the center and a title above it. Sizes and
 * colors come from styled attributes and are fixed in the constructor, where the radius also sets
 * both ring radii and the text size. setProgress stores the values and asks for a redraw, and
 * onDraw reads them.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

public class PremierSmallSportTasksView extends View 
{
	/**
	 * Recomputed from the current size on every draw.
	 */
	private int mXCenter;
	private int mYCenter;

	/**
	 * Fixed at 100 in the constructor, so mProgress is read as a percentage.
	 */
	private int mTotalProgress;
	private int mProgress;

	private Paint mRingBgPaint;
	private Paint mRingPaint;
	private Paint mOuterRingPaint;
	private Paint mDataTextPaint;
	private Paint mDescTextPaint;
	
	/**
	 * Built on the first draw and kept, so its center is the view center at that first draw.
	 */
	private SweepGradient mRingShader = null;
	
	/**
	 * 圆弧半径
	 */
	private float mRadius;

	/**
	 * 圈的宽度
	 */
	private float mStrokeWidth;
	private int mRingBgColor;
	
	/**
	 * 大圆弧的宽度
	 */
	private float mOuterStrokeWidth;
	private int mOuterRingColor;
	
	/**
	 * 圈环半径
	 */
	private float mRingRadius;

	private int mRingColor;
	
	private float mOuterRingRadius;
	
	private String mCount;
	private String mTitle;
	
	private float mTxtWidth;
	private float mTxtHeight;
	
	private int mDataTextColor;
	private int mDescTextColor;
	
	/**
	 * initAttrs must run before initVariable, since the paints use the sizes and colors it reads.
	 */
	public PremierSmallSportTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTotalProgress = 100;
		initAttrs(context, attrs);
		initVariable();
	}
	
	/**
	 * 初始化属性
	 * 
	 * @param attrs
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		// Values are read by index into the styleable array; the second argument is the default
		// when the attribute is absent.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.PremierSmallSportTasksView, 0, 0);
		mRadius = typedArray.getDimension(4, 80);
		mRingColor = typedArray.getColor(6, 0xFFFFFFFF);
		mRingBgColor = typedArray.getColor(5, 0xFFFFFFFF);
		mStrokeWidth = typedArray.getDimension(7, 5);
		
		mOuterRingColor = typedArray.getColor(2, 0xFFFFFFFF);
		mOuterStrokeWidth = typedArray.getDimension(3, 20);
		
		mDataTextColor = typedArray.getColor(0, 0xFFFFFFFF);
		mDescTextColor = typedArray.getColor(1, 0xFFFFFFFF);
		
		// The arc is centered on a circle half a stroke outside mRadius, so the stroke's inner
		// edge touches mRadius; with the defaults, 80 + 5/2 = 82.5.
		mRingRadius = mRadius + mStrokeWidth/2;
		
		// Same rule for the wide stroke: 80 + 20/2 = 90 with the defaults.
		mOuterRingRadius = mRadius + mOuterStrokeWidth/2;
	}

	/**
	 * 初始化成员变量
	 */
	private void initVariable() {
		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(mRingBgColor);
		mRingBgPaint.setStyle(Paint.Style.STROKE);
		mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
		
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
		mDataTextPaint.setColor(mDataTextColor);
		// Text size scales with the radius: 80 * 3 / 7 is about 34.3.
		mDataTextPaint.setTextSize(mRadius*3/7);
		
		mDescTextPaint = new Paint();
		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Paint.Style.FILL);
		mDescTextPaint.setColor(mDescTextColor);
		mDescTextPaint.setTextSize(mRadius*3/7);
		
		Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
		// Line height from the data paint, rounded up; it is used to offset both text lines.
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			mXCenter = getWidth() / 2;
			mYCenter = getHeight() / 2;
			
			if(mRingShader == null)
			{
				// Sweeps from white to green around the center; the -90 degree rotation moves its
				// start to the top, where the arc also starts.
				mRingShader = new SweepGradient(mXCenter, mYCenter, new int[]{0xFFFFFFFF, 0xFF00FF00}, null);
				Matrix matrix = new Matrix();
				matrix.setRotate(-90, mXCenter, mYCenter);
				mRingShader.setLocalMatrix(matrix);
				mRingPaint.setShader(mRingShader);
			}
			
			// The background ring bitmap is static in PremierMainFragment and drawn at the view's
			// top-left corner.
			canvas.drawBitmap(PremierMainFragment.getSmallRingBmp(), 0.0f, 0.0f, PremierMainFragment.getRingBmpPaint());
			
			// mProgress starts at 0, so this branch runs even before setProgress; mCount is then
			// null, the measure call throws, and the catch ends the frame after the arc.
			if(mProgress >= 0)
			{
				RectF ring_rect = new RectF();
				ring_rect.left = (mXCenter - mRingRadius);
				ring_rect.top = (mYCenter - mRingRadius);
				ring_rect.right = mRingRadius*2 + (mXCenter - mRingRadius);
				ring_rect.bottom = mRingRadius*2 + (mYCenter - mRingRadius);
				// Sweep angle is the fraction of the total times 360; for example, a progress of
				// 25 gives a 90 degree arc.
				canvas.drawArc(ring_rect,
					-90, 
					(((float)mProgress/mTotalProgress) * 360),
					false, mRingPaint);
				
				String count = mCount;
				mTxtWidth = mDataTextPaint.measureText(count, 0, count.length());
				// The count's baseline is one text height below the center and centered
				// horizontally on its measured width.
				canvas.drawText(count, mXCenter - mTxtWidth/2, mYCenter + mTxtHeight, mDataTextPaint);
				
				String title = mTitle;
				mTxtWidth = mDescTextPaint.measureText(title, 0, title.length());
				// The title's baseline is a third of a text height above the center, so it sits
				// over the count.
				canvas.drawText(title, mXCenter - mTxtWidth/2, mYCenter - mTxtHeight/3, mDescTextPaint);		
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 设置进度、标题和数值，并请求重绘
	 */
	public void setProgress(int progress, String title, String count) {
		mProgress = progress;
		mCount = count;
		mTitle = title;
		// postInvalidate lets callers on any thread request the redraw.
		postInvalidate();
	}
	
}
