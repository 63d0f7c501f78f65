/*
 * Draws a circular run-progress gauge: a thin guide circle, a full background ring, a clockwise
 * progress arc from 12 o'clock, a centred value, and a smaller title above it. Construction reads
 * sizes and colours from the GZSportTasksView attributes, derives the radii and builds the paints.
 * Several paints take fixed resource colours instead of the attribute colours. setProgress stores
 * the values and requests a redraw, and onDraw reads them on each pass, taking the centre from the
 * current view size. No initial values are set, so until setProgress is called the view shows its
 * rings but no text.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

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

public class DupRunTasksView extends View {
	//外环颜色
	private int mOuterRingColor;
	//背景环颜色
	private int mRingBgColor;
	//进度环颜色
	private int mRingColor;
	//画外环画笔
	private Paint mOuterRingPaint;
	//画背景画笔
	private Paint mRingBgPaint;
	//画分数画笔
	private Paint mDataTextPaint;
	//画描述画笔
	private Paint mDescTextPaint;
	//画内环画笔
	private Paint mRingPaint;
	//数据颜色
	private int mDataTextColor;
	//描述信息颜色
	private int mDescTextColor;
	//中心点
	private int mXCenter;
	private int mYCenter;
	//内环半径
	private float mRadius;
	//外环半径
	private float mOuterRingRadius;
	//进度环半径
	private float mRingRadius;
	//进度环宽度
	private float mStrokeWidth;
	//外环宽度
	private float mOuterStrokeWidth;
	//总进度
	private int mTotalProgress = 100;
	//当前进度
	private float mProgress;
	//数值
	private String mCount;
	//目标
	private String mPurposeCount;
	//文本高度
	private float mTxtHeight;
	//文本宽度
	private float mTxtWidth;
	private String mTitle;
	private String mSubTitle;
	private SweepGradient mRingShader = null;
	 private Paint mClockGreyPaint;
	 private Paint  mClockGreyPaint2;// 外圈细线画笔
	 private Paint mClockLightPaint;// 进度弧画笔
	
	public DupRunTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}
	
	private void initAttrs(Context context, AttributeSet attrs){
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GZSportTasksView, 0, 0);
		mRadius =typeArray.getDimension(5, 80);
		mRingColor = typeArray.getColor(7, Color.WHITE);
		mRingBgColor = typeArray.getColor(6, Color.WHITE);
		mStrokeWidth = typeArray.getDimension(8, 5);
		mOuterRingColor = typeArray.getColor(3, Color.WHITE);
		mOuterStrokeWidth = typeArray.getDimension(4, 20);
		mDataTextColor = typeArray.getColor(0, Color.WHITE);
		mDescTextColor = typeArray.getColor(1, Color.WHITE);
		// Each stroke's inner edge sits on mRadius. With the defaults 80, 5 and 20, the progress
		// ring centre is 82.5 and the outer ring centre is 90.
		mRingRadius = mRadius + mStrokeWidth /2;
		mOuterRingRadius = mRadius + mOuterStrokeWidth/2;
	}
	
	private void initVariable(){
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
		// Both text paints use activity_bg_deep instead of the attribute text colours. The
		// description text is an eighth of the radius, 10 px with radius 80.
		mDataTextPaint.setColor(getResources().getColor(R.color.activity_bg_deep));
		mDataTextPaint.setTextSize(mRadius / 2);
		
		mDescTextPaint = new Paint();
		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Paint.Style.FILL);
		mDescTextPaint.setColor(getResources().getColor(R.color.activity_bg_deep));
		mDescTextPaint.setTextSize(mRadius / 8);
		

        mClockGreyPaint = new Paint();
        mClockGreyPaint.setAntiAlias(true);
        mClockGreyPaint.setColor(getResources().getColor(R.color.activity_ring_gray));
        mClockGreyPaint.setStyle(Paint.Style.STROKE);
        // The two wide arc paints are three quarters of the outer stroke width, 15 px with the
        // default of 20.
        mClockGreyPaint.setStrokeWidth(mOuterStrokeWidth *3/4);
        
        mClockGreyPaint2 = new Paint();
        mClockGreyPaint2.setAntiAlias(true);
        mClockGreyPaint2.setColor(getResources().getColor(R.color.activity_bg_item));
        mClockGreyPaint2.setStyle(Paint.Style.STROKE);
        // A fixed 2 px stroke, used for the thin guide circle.
        mClockGreyPaint2.setStrokeWidth(2);
        
        mClockLightPaint = new Paint();
        mClockLightPaint.setAntiAlias(true);
        mClockLightPaint.setColor(getResources().getColor(R.color.activity_bg_deep));
        mClockLightPaint.setStyle(Paint.Style.STROKE);
        mClockLightPaint.setStrokeWidth(mOuterStrokeWidth*3/4);
		
		
		Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		
		// The shader is built once, on the first draw, because the centre is only known from the
		// view size at that point.
		if (mRingShader == null) {
			mRingShader = new SweepGradient(mXCenter, mYCenter,
					new int[] { Color.YELLOW, Color.BLUE, Color.GREEN,
							Color.RED, Color.YELLOW }, null);
			mRingPaint.setShader(mRingShader);
		}
		// This oval, on mOuterRingRadius, frames both the background ring and the progress arc, so
		// the arc lies over the background ring.
		RectF oval = new RectF();
		oval.left = (mXCenter - mOuterRingRadius);
		oval.top = (mYCenter - mOuterRingRadius);
		oval.right = mXCenter + mOuterRingRadius;
		oval.bottom = mYCenter + mOuterRingRadius;
		
        // Guide circle radius with the defaults: 80 + 5 + 20 = 105, outside both rings.
        canvas.drawCircle(mXCenter, mYCenter, mRadius + mStrokeWidth + 20,
                mClockGreyPaint2);
        // A full 360 degree sweep draws the whole background ring in the progress stroke width (5
        // px by default), under the 15 px progress arc.
        canvas.drawArc(oval, -90, 360, false, mRingBgPaint);
		
		if(mProgress >= 0){
			RectF ovalLong = new RectF();
			ovalLong.left = (mXCenter - mOuterRingRadius);
			ovalLong.top = (mYCenter - mOuterRingRadius);
			ovalLong.right = mOuterRingRadius * 2 + (mXCenter - mOuterRingRadius);
			ovalLong.bottom = mOuterRingRadius * 2 + (mYCenter - mOuterRingRadius);
			// Zero progress draws no arc. Otherwise the sweep is mProgress * 360 / 100, so 50
			// gives 180 degrees and 100 or more gives a full ring.
			if (mProgress>0) {
			   canvas.drawArc(oval, -90, mProgress * 360/100, false, mClockLightPaint);
			}
			
			if(mCount != null) {
				mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
				// The baseline sits a quarter of the value text height below the centre.
				canvas.drawText(mCount, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mDataTextPaint);
			}
			
			if(mTitle != null){
				mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());
				// The title baseline sits three description line heights above the centre; a line
				// height of 12 puts it 36 px up.
				Paint.FontMetrics fm = mDescTextPaint.getFontMetrics();
				int H = (int) Math.ceil(fm.descent - fm.ascent);
				canvas.drawText(mTitle, mXCenter - mTxtWidth / 2, mYCenter - H * 3, mDescTextPaint);
			}
		}
	}

	/**
	 * Stores the values and calls postInvalidate, so it can be called from any thread. subTitle
	 * and purposeCount are stored, but onDraw does not show them.
	 */
	public void setProgress(float progress, String count, String title, String subTitle, String purposeCount){
		mProgress = progress;
		mCount = count;
		mTitle = title;
		mSubTitle = subTitle;
		mPurposeCount = purposeCount;
		postInvalidate();
	}
}
