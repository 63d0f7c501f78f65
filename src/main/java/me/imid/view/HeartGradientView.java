/*
 * Draws a heart-rate chart: a header with maximum and average values, six horizontal grid lines
 * labelled downward from maxValue, and a curve of heart-rate samples coloured by zone. setData
 * drops zero-rate samples, stores the axis maximum and header strings, and starts a two-second
 * animation. SleepAnimation writes animationProgress, which limits how far along the x axis onDraw
 * draws the curve. drawChart must run before drawData in each pass because it computes startLineY
 * and endLineY, which calcY uses to map a rate to a y coordinate. Each segment is a cubic Bézier
 * stroked with a linear gradient whose end colours come from getRange, getRadio and getColor.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryDetailInfoItem;

import java.util.ArrayList;

/**
 * 运动心率图
 */
public class HeartGradientView extends View {
	
	private Paint paintLine;
	private Paint paintText1;
	private Paint paintText2;
	private Paint paintTextTitle;
	private Paint paintgradientLine;
	private Paint paintText3;
	/**
	 * Raw pixels, not scaled by density: 12*3 = 36 on every screen.
	 */
	private float padding = 12*3;
    /**
     * 数值
     */
    private int maxValue = 250;
    /**
     * Integer division, so the default 250 gives 50; setData recomputes it the same way.
     */
    private float space = maxValue/5;
    private String leftValue = "--";
    private String rightValue = "--";

    /**
     * Y of the top grid line, rewritten by every drawChart and read by calcY.
     */
    private float startLineY;
    
    /**
     * Y of the bottom (zero) grid line, five bands below startLineY; the x-axis tick labels sit
     * just under it.
     */
    private float endLineY;

	/**
	 * Only samples with a nonzero heart rate, in the order setData received them; drawData takes
	 * the first and last entries as the time span.
	 */
	private ArrayList<RunningHistoryDetailInfoItem> list = new ArrayList<RunningHistoryDetailInfoItem>();

	/**
	 * 动画开始进度，默认为1.
	 */
	private float animationProgress = 1;
	/**
	 * Each frame of this animation writes animationProgress and requests a redraw.
	 */
	private SleepAnimation ani = new SleepAnimation();

    /**
     * 构造函数
     * 
     * @param context
     * @param attrs
     */
	public HeartGradientView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		ani.setDuration(1000 * 2);
        initPaint();
	}

    /**
     * 初始化画笔
     */
	private void initPaint() {
        paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setColor(getResources().getColor(R.color.history_sport_text));
		paintLine.setStyle(Paint.Style.FILL);
		paintLine.setTextSize(DipToPixels(getContext(), 15));
		// Stroke width matters here because drawData switches this paint to STROKE to draw the
		// curve; its colour is replaced by a shader per segment.
		paintLine.setStrokeWidth(DipToPixels(getContext(), 2));

		// Used for the header rule and grid lines; with no stroke width set, these draw as
		// hairlines.
		paintgradientLine = new Paint();
		paintgradientLine.setAntiAlias(true);
		paintgradientLine.setColor(getResources().getColor(R.color.history_sport_text));
		paintgradientLine.setStyle(Paint.Style.FILL);
		paintgradientLine.setTextSize(DipToPixels(getContext(), 15));

		paintText1 = new Paint();
		paintText1.setAntiAlias(true);
		paintText1.setColor(getResources().getColor(R.color.history_sport_text));
		paintText1.setStyle(Paint.Style.FILL);
		paintText1.setTextSize(DipToPixels(getContext(), 10));

		paintTextTitle = new Paint();
		paintTextTitle.setAntiAlias(true);
		paintTextTitle.setColor(getResources().getColor(R.color.main_text_color));
		paintTextTitle.setStyle(Paint.Style.FILL);
		paintTextTitle.setTextSize(DipToPixels(getContext(), 12));

		paintText2 = new Paint();
		paintText2.setAntiAlias(true);
		paintText2.setColor(getResources().getColor(R.color.history_sport_text));
		paintText2.setStyle(Paint.Style.FILL);
		paintText2.setTextSize(DipToPixels(getContext(), 8));

		paintText3 = new Paint();
		paintText3.setAntiAlias(true);
		paintText3.setColor(getResources().getColor(R.color.history_sport_text));
		paintText3.setStyle(Paint.Style.FILL);
		paintText3.setTextSize(DipToPixels(getContext(), 15));
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// drawChart goes first because it sets startLineY and endLineY, which drawData needs
		// through calcY.
		drawChart(canvas);

		drawData(canvas);
	}

    /**
     * 画图表 Y轴线 X轴线 文本
     * @param canvas
     */
	private void drawChart(Canvas canvas) {
		
		int mGdWidth = canvas.getWidth();
		int mGdHeight = canvas.getHeight();
		
		//次/每分钟
		canvas.drawText(getResources().getString(R.string.history_sport_heart_times_minute), padding, padding+ getStringheight(paintTextTitle), paintTextTitle);
		//直线
		canvas.drawLine(padding, padding + getStringheight(paintTextTitle) * 1.2f, mGdWidth - padding, padding+ getStringheight(paintTextTitle) * 1.2f, paintgradientLine);
		//最大心率
		canvas.drawText(getResources().getString(R.string.Chart_Max_Heart), padding + 5, padding + getStringheight(paintTextTitle) * 1.2f + getStringheight(paintText1) * 1.1f, paintText1);
		// Centres the value under the max label: label left edge plus half the label width minus
		// half the value width.
		canvas.drawText(""+leftValue, padding+5+getTextWidth(paintText1, getResources().getString(R.string.Chart_Max_Heart))/2-getTextWidth(paintTextTitle, leftValue)/2, padding + getStringheight(paintTextTitle) * 1.2f + getStringheight(paintText1) * 1.1f + getStringheight(paintTextTitle) * 1.1f, paintTextTitle);
		//(平均)
		canvas.drawText(getResources().getString(R.string.history_sport_heart_avg), mGdWidth - padding - getTextWidth(paintText1, getResources().getString(R.string.history_sport_heart_avg)), padding + getStringheight(paintTextTitle) * 1.2f + getStringheight(paintText1) * 1.1f, paintText1);
		canvas.drawText(""+rightValue, mGdWidth - padding - getTextWidth(paintText1, getResources().getString(R.string.history_sport_heart_avg))/2-getTextWidth(paintTextTitle, rightValue)/2, padding + getStringheight(paintTextTitle) * 1.2f + getStringheight(paintText1) * 1.1f + getStringheight(paintTextTitle) * 1.1f, paintTextTitle);
		
		// The grid begins below the title row, the rule, the label row and the value row.
		startLineY = padding + getStringheight(paintTextTitle)*1.2f + getStringheight(paintText1) * 1.1f + getStringheight(paintTextTitle) * 2.1f;
		// Height left after two paddings and one small-label row for the x ticks, split into five
		// bands. For example, height 400, startLineY 120 and label height 14 give (400 - 72 - 14 -
		// 120) / 5 = 38.8.
		float lineHeight = (mGdHeight - padding * 2 - getStringheight(paintText1) - startLineY)/5;
		endLineY = startLineY+lineHeight*5;
		
		int maxHeartRate = maxValue;// 最大心跳率
		// With maxValue 250 the labels read 250, 200, 150, 100, 50 from the top; the bottom line
		// at i = 5 gets no label.
		int sepHeartRate = maxHeartRate/5;
		for (int i = 0; i < 6; i++) {
			canvas.drawLine(padding, startLineY + lineHeight * i, mGdWidth -  padding, startLineY + lineHeight * i, paintgradientLine);
			if(i!=5){
				canvas.drawText(""+(5 - i) * sepHeartRate, padding / 2, startLineY + lineHeight * i + getStringheight(paintText1), paintText1);
			}
		}
	}
	
	
	/**
     * 绘制数据  中间渐变的心率线
     * 
     * @param canvas
     */
	private void drawData(Canvas canvas) {
		int mGdWidth = canvas.getWidth();
		// With no samples, only the grid and header drawn by drawChart appear.
		if (list.size() == 0) {
			return;
		}

		// A single sample has no time span, so it is drawn as a dot centred horizontally at its
		// rate's height.
		if (list.size() == 1) // 只有一个数据时 画点
		{
			RunningHistoryDetailInfoItem item = list.get(0);
			canvas.drawCircle((mGdWidth - padding*2)/2+padding, calcY(item.heartrate), 5, paintText1);
			return;
		}
		
		// Timestamps are treated as seconds. totalMinute rounds up with +1: 150 seconds gives 2 +
		// 1 = 3 minutes.
		int totalTime = (int) (list.get(list.size() - 1).timestamp - list.get(0).timestamp);//总时间(秒)
		int totalMinute = (int) (((list.get(list.size() - 1).timestamp - list.get(0).timestamp)/60)+1);//总时间(分钟)
		int scaleTime = 60;// 时间刻度
		// The tick step is 60 minutes from 360 minutes up, 30 from 120 to 359, 10 from 60 to 119,
		// and 5 below 60.
		if (totalMinute < 360)
		{
			if (totalMinute >= 120) {
				scaleTime = 30;
			} else if (totalMinute >= 60) {
				scaleTime = 10;
			} else {
				scaleTime = 5;
			}
		}
		
		// For 45 minutes at a 5-minute step this gives 45/5 + 1 = 10 labels: 0, 5, …, 45.
		int scaleTimeText = totalMinute/scaleTime + 1;//刻度值数量
		
		// The curve spans the width minus four paddings, starting at padding*2. For example, width
		// 1000 and 600 seconds give (1000 - 144) / 600 ≈ 1.43 px per second.
		float perWidth = (mGdWidth-padding*4)/totalTime;

		// Pixels per second times the seconds in one step gives the pixel distance between tick
		// labels.
		float perScale = perWidth*60*scaleTime;
		//画刻度
		for (int i = 0; i < scaleTimeText; i++) {
			// Each label is a minute count, centred on its tick and drawn just below endLineY.
			canvas.drawText(""+i * scaleTime, padding * 2 + perScale * i - getTextWidth(paintText2, ""+i * scaleTime)/2, endLineY + getStringheight(paintText2), paintText2);
		}

		float startX = padding*2;
		float currX;
		
		for (int i = 0; i < list.size(); i++) {
			
		
			// The last sample has no successor, so n samples yield n - 1 segments.
			if (i != list.size() - 1) {
				RunningHistoryDetailInfoItem item1 = list.get(i);
				RunningHistoryDetailInfoItem item2 = list.get(i + 1);

				// The x advance is proportional to the time gap between consecutive samples.
				currX = startX + (item2.timestamp - item1.timestamp)*perWidth;

				float startY = calcY(item1.heartrate);
				float endY = calcY(item2.heartrate);

				int tempCState = getRange(item1.heartrate);

				// The gradient runs along the chord from start point to end point, blending each
				// sample's zone colour; CLAMP holds the end colours beyond it.
				LinearGradient localLinearGradient = new LinearGradient(
						startX, startY, currX,
						endY,
						getColor(getRadio(tempCState,item1.heartrate),tempCState),
						getColor(getRadio(getRange(item2.heartrate),item2.heartrate),getRange(item2.heartrate)), Shader.TileMode.CLAMP);
				paintLine.setShader(localLinearGradient);
				Path path = new Path();
				path.moveTo(startX, startY);
				//贝塞尔控制点
				int centerX = (int) ((startX + currX) / 2);
				Point cpoint0 = new Point();
				Point cpoint1 = new Point();
				cpoint0.y = (int) startY;
				cpoint0.x = centerX;
				cpoint1.y = (int) endY;
				cpoint1.x = centerX;
				//贝塞尔曲线
				path.cubicTo(cpoint0.x, cpoint0.y, cpoint1.x, cpoint1.y, currX, endY);
				paintLine.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paintLine);

				// The segment that first ends past progress × view width is still drawn, then the
				// loop stops. At progress 0.5 and width 1000, segments are drawn until one ends
				// beyond x = 500.
				if (currX>canvas.getWidth() * animationProgress) {
					break;
				}
				// Chains segments so that each one starts where the previous one ended.
				startX = currX;
			}

		}

	}

    /**
     * 通过设置数据来绘图
     */
	public void setData(ArrayList<RunningHistoryDetailInfoItem> list ,int maxValue, String leftValue,String rightValue) {
		this.list.clear();
		
		for(int i=0;i<list.size();i++){
			// Zero rates are skipped; if every rate is zero, the list stays empty and drawData
			// draws no curve.
			if(list.get(i).heartrate!=0){
				this.list.add(list.get(i));
			}
		}
		
		this.maxValue = maxValue;
		space = this.maxValue/5;
		this.leftValue = leftValue;
		this.rightValue = rightValue;
		// Restarts the animation, so the curve grows again from the left on every call.
		startAnimation(ani);
	}

    /**
     * 计算当前点Y坐标
     * 
     * @param iValue
     * @return
     */
	private float calcY(int iValue) {

		float iResultY = 0;
		// Fraction of the axis maximum, inverted because y grows downward. With maxValue 250 and
		// rate 150, value is 0.6 and y lies 40% of the way from top to bottom. Rates above
		// maxValue land above startLineY.
		float value = (Float.valueOf(iValue) / maxValue);
		iResultY = startLineY + (endLineY-startLineY) * (1 - value);
		
		return iResultY;
	}
	
	 public static int DipToPixels(Context context, int Dip) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    float fpixels = metrics.density * Dip;
	    // Adding 0.5 before truncating rounds to the nearest pixel: density 2.75 × 15 = 41.25
	    // becomes 41.
	    return (int)(fpixels + 0.5f);
	 }
	 

	 
	 public float getStringheight(Paint paint) {
	     Paint.FontMetrics fontMetrics = paint.getFontMetrics();
	     // Line height from ascent to descent, rounded up to a whole pixel; it spaces every row in
	     // drawChart.
	     return Math.round(Math.ceil(fontMetrics.descent - fontMetrics.ascent));
	}

	public int getTextWidth(Paint paint, String str) {
	    int iRet = 0;
	    // Null or empty text gives 0. Otherwise each glyph width is rounded up before summing, so
	    // the result is never below the measured width.
	    if (str != null && str.length() > 0) {
	        int len = str.length();

	            float[] widths = new float[len];
	            paint.getTextWidths(str, widths);
	            for (int j = 0; j < len; j++) {
	                iRet += (int) Math.ceil(widths[j]);
	            }
	    }
	    return iRet;
	}

	private class SleepAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
           
            // Holding progress at exactly 1 at the end lets the final frame draw every segment.
            if (interpolatedTime < 1.0f) {
            	animationProgress = interpolatedTime;
            } else {
            	animationProgress = 1;
            }
            postInvalidate();
        }
    }
	
	/**
	 * Returns how far a rate lies through its zone, for blending in getColor. In zone 2, rate 105
	 * gives (105 - 96) / 18 = 0.5. Zone 1 returns 0, so warm-up rates always use the warm-up
	 * colour. In zone 5, getColor's start and end colours are equal, so the value has no effect
	 * there.
	 */
	private float getRadio(int state,int heartRate){
		float radio = 0;
		switch (state) {
		case 1:
			break;
		case 2:
			radio = (heartRate-96)/18f;
			break;
		case 3:
			radio = (heartRate-114)/20f;
			break;
		case 4:
			radio = (heartRate-134)/19f;
			break;
		case 5:
			radio = 5;
			break;
		}
		
		return radio;
	}
	
	public int getColor(float radio,int state){
    	
		// These green-to-red defaults apply only for states outside 0 to 5, which getRange never
		// returns.
		int redStart = Color.red(0xff00ff00); 
		int blueStart = Color.blue(0xff00ff00); 
		int greenStart = Color.green(0xff00ff00); 
		int redEnd = Color.red(0xffff0000); 
		int blueEnd = Color.blue(0xffff0000); 
		int greenEnd = Color.green(0xffff0000); 
		
		// Zones 1 to 4 each blend from their own colour toward the next zone's; zones 0 and 5 use
		// a single colour at both ends.
		switch (state) {
		case 0:
			redStart = Color.red(getResources().getColor(R.color.history_sport_Warmup)); 
			blueStart = Color.blue(getResources().getColor(R.color.history_sport_Warmup)); 
			greenStart = Color.green(getResources().getColor(R.color.history_sport_Warmup)); 
			redEnd = Color.red(getResources().getColor(R.color.history_sport_Warmup)); 
			blueEnd = Color.blue(getResources().getColor(R.color.history_sport_Warmup)); 
			greenEnd = Color.green(getResources().getColor(R.color.history_sport_Warmup)); 
			break;
		case 1:
			redStart = Color.red(getResources().getColor(R.color.history_sport_Warmup)); 
			blueStart = Color.blue(getResources().getColor(R.color.history_sport_Warmup)); 
			greenStart = Color.green(getResources().getColor(R.color.history_sport_Warmup)); 
			redEnd = Color.red(getResources().getColor(R.color.history_sport_FatBurning)); 
			blueEnd = Color.blue(getResources().getColor(R.color.history_sport_FatBurning)); 
			greenEnd = Color.green(getResources().getColor(R.color.history_sport_FatBurning)); 
			break;
		case 2:
			redStart = Color.red(getResources().getColor(R.color.history_sport_FatBurning)); 
			blueStart = Color.blue(getResources().getColor(R.color.history_sport_FatBurning)); 
			greenStart = Color.green(getResources().getColor(R.color.history_sport_FatBurning)); 
			redEnd = Color.red(getResources().getColor(R.color.history_sport_AeroBicendurance)); 
			blueEnd = Color.blue(getResources().getColor(R.color.history_sport_AeroBicendurance)); 
			greenEnd = Color.green(getResources().getColor(R.color.history_sport_AeroBicendurance)); 
			break;
		case 3:
			redStart = Color.red(getResources().getColor(R.color.history_sport_AeroBicendurance)); 
			blueStart = Color.blue(getResources().getColor(R.color.history_sport_AeroBicendurance)); 
			greenStart = Color.green(getResources().getColor(R.color.history_sport_AeroBicendurance)); 
			redEnd = Color.red(getResources().getColor(R.color.history_sport_AnaeroBicendurance)); 
			blueEnd = Color.blue(getResources().getColor(R.color.history_sport_AnaeroBicendurance)); 
			greenEnd = Color.green(getResources().getColor(R.color.history_sport_AnaeroBicendurance)); 
			break;
		case 4:
			redStart = Color.red(getResources().getColor(R.color.history_sport_AnaeroBicendurance)); 
			blueStart = Color.blue(getResources().getColor(R.color.history_sport_AnaeroBicendurance)); 
			greenStart = Color.green(getResources().getColor(R.color.history_sport_AnaeroBicendurance)); 
			redEnd = Color.red(getResources().getColor(R.color.history_sport_Limit)); 
			blueEnd = Color.blue(getResources().getColor(R.color.history_sport_Limit)); 
			greenEnd = Color.green(getResources().getColor(R.color.history_sport_Limit));
			break;
		case 5:
			redStart = Color.red(getResources().getColor(R.color.history_sport_Limit)); 
			blueStart = Color.blue(getResources().getColor(R.color.history_sport_Limit)); 
			greenStart = Color.green(getResources().getColor(R.color.history_sport_Limit)); 
			redEnd = Color.red(getResources().getColor(R.color.history_sport_Limit)); 
			blueEnd = Color.blue(getResources().getColor(R.color.history_sport_Limit)); 
			greenEnd = Color.green(getResources().getColor(R.color.history_sport_Limit)); 
			break;
		}
		// Linear interpolation per channel, with +0.5 to round: red from 0 to 200 at radio 0.5
		// gives 100. Alpha is always opaque.
		int red = (int) (redStart + ((redEnd - redStart)*radio + 0.5));
		 int greed = (int) (greenStart + ((greenEnd - greenStart)*radio + 0.5));
		 int blue = (int) (blueStart + ((blueEnd - blueStart)*radio + 0.5));

	    return Color.argb(0xff, red ,greed , blue);
    }
	
	/**
	 * Zone limits: above 153 is 5; 135–153 is 4; 115–134 is 3; 97–114 is 2; 1–96 is 1; 0 or less
	 * is 0.
	 */
	private int getRange(int rate) {
		int value = 1;
		if (rate > 153)// Limit
			value = 5;
		else if (rate > 134)// Anaerobic endurance
			value = 4;
		else if (rate > 114)// Aerobic endurance
			value = 3;
		else if (rate > 96)// Fat burning
			value = 2;
		else if (rate > 0)// Warm up
			value = 1;
		else if (rate <= 0)// Other
			value = 0;
		return value;
	}
}
