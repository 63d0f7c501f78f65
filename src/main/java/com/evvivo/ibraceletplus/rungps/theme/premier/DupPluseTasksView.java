/*
 * Draws a circular pulse gauge: a full outer ring, a clockwise progress arc starting at 12
 * o'clock, a large centred value, and two bitmaps with a caption. The constructor reads radius,
 * stroke widths and colours from the GZSportTasksView attributes and derives the ring radii. It
 * then builds the paints and sizes the text from the radius. setProgress stores the progress and
 * the strings and asks for a redraw. onDraw reads those fields on each pass and recomputes the
 * centre from the current view size.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

public class DupPluseTasksView extends View {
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
	//文本描述高度
	private int mTxtDescHeight;
	//文本宽度
	private float mTxtWidth;
	private String mTitle;
	private String mSubTitle;
	private SweepGradient mRingShader = null;
	
	public DupPluseTasksView(Context context, AttributeSet attrs) {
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
		// The radii put each stroke's inner edge on mRadius. With the defaults 80, 5 and 20, the
		// progress ring is centred at 82.5 (spanning 80 to 85) and the outer ring at 90 (spanning
		// 80 to 100). The getDimension defaults are raw pixels.
		mRingRadius = mRadius + mStrokeWidth /2;
		mOuterRingRadius = mRadius + mOuterStrokeWidth/2;
	}
	
	private void initVariable(){
		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(mRingBgColor);
		mRingBgPaint.setStyle(Paint.Style.STROKE);
		mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
		
		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(getResources().getColor(R.color.activity_bg_item));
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
		// Text sizes follow the radius: with radius 80 the value text is 40 px and the description
		// text about 13.3 px.
		mDataTextPaint.setTextSize(mRadius / 2);
		
		mDescTextPaint = new Paint();
		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Paint.Style.FILL);
		mDescTextPaint.setColor(mDescTextColor);
		mDescTextPaint.setTextSize(mRadius / 6);
		Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
		// Heights are the font's full line height, rounded up. onDraw uses them to place baselines
		// relative to the centre.
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
		
		Paint.FontMetrics fmDesc = mDescTextPaint.getFontMetrics();
		mTxtDescHeight = (int) Math.ceil(fmDesc.descent - fmDesc.ascent);
		
		// Starts at zero progress with an empty but non-null title, so onDraw still draws the line
		// bitmap, and with "BPM" as the caption beside the heart.
		setProgress(0, "0", "", "", "BPM");
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		
		// Only on the first draw does the progress ring paint switch to the activity_bg_deep
		// colour. After that the non-null shader stops the block from running again.
		if (mRingShader == null) {
			mRingShader = new SweepGradient(mXCenter, mYCenter,
					R.color.login_bg_color, R.color.login_bg_color);
			mRingPaint.setColor(getResources().getColor(R.color.activity_bg_deep));
		}
		
		canvas.drawCircle(mXCenter, mYCenter, mOuterRingRadius, mOuterRingPaint);
		
		// Negative progress skips everything except the outer ring, including all text and
		// bitmaps.
		if(mProgress >= 0){
			RectF ovalLong = new RectF();
			ovalLong.left = (mXCenter - mOuterRingRadius);
			ovalLong.top = (mYCenter - mOuterRingRadius);
			ovalLong.right = mOuterRingRadius * 2 + (mXCenter - mOuterRingRadius);
			ovalLong.bottom = mOuterRingRadius * 2 + (mYCenter - mOuterRingRadius);
			
			RectF oval = new RectF();
			oval.left = (mXCenter - mRingRadius);
			oval.top = (mYCenter - mRingRadius);
			oval.right = (mRingRadius *2 + (mXCenter - mRingRadius));
			oval.bottom = (mRingRadius * 2 + (mYCenter - mRingRadius));
			// The sweep starts at -90 degrees (12 o'clock) and runs clockwise. mProgress is a
			// float, so the division keeps fractions: 25 of 100 gives a 90 degree arc. A sweep of
			// 360 or more draws the whole ring.
			canvas.drawArc(oval, -90, mProgress / mTotalProgress * 360, false, mRingPaint);
			
			if(mCount != null) {
				mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
				// Centred horizontally, with the baseline a third of the text height above the
				// centre.
				canvas.drawText(mCount, mXCenter - mTxtWidth / 2, mYCenter - mTxtHeight / 3, mDataTextPaint);
			}
			
			// Any non-null title, even an empty one, draws the centred line bitmap. The title text
			// is measured but not drawn.
			if(mTitle != null){
				mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());
				// Both bitmaps are decoded from resources again on every draw.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pluse_line);
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, mXCenter - (bitmap.getWidth()/2), mYCenter - (bitmap.getHeight()/2), new Paint());
				}
			}
			
			if(mPurposeCount != null){
				mTxtWidth = mDescTextPaint.measureText(mPurposeCount, 0, mPurposeCount.length());
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pluse_heart_red);
				if (bitmap != null) {
					// The heart's left edge is 1.5 bitmap widths left of centre, and its top is
					// half a bitmap height below centre. The caption starts at the centre line,
					// with its baseline one bitmap height plus half a description line below
					// centre.
					canvas.drawBitmap(bitmap, mXCenter - (bitmap.getWidth()*3/2), mYCenter + (bitmap.getHeight()/2), new Paint());
					canvas.drawText(mPurposeCount, mXCenter, mYCenter + bitmap.getHeight() + (mTxtDescHeight/2), mDescTextPaint);
				}
			}
		}
	}

	/**
	 * Stores the values and calls postInvalidate, so it can be called off the UI thread. A null
	 * count, title or purposeCount hides that element, and onDraw never reads subTitle.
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
