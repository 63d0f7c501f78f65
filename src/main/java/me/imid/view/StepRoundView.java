/*
 * Draws a circular gauge: a 300-degree track starting at 120 degrees (clockwise from three
 * o'clock, so the 60-degree gap sits at the bottom), with a title, a large value and optional
 * subtitle or goal text inside it. Callers pick a layout by type through one of the three setters,
 * which store the values, recolor the arc and value paints from a color resource and request a
 * redraw. Layout 0 fills the arc from curVal/goal. The other layouts fill it from sweepAngle,
 * which a background thread started by startTest advances one degree every 50 ms until endTest
 * stops it and resets it to zero. Text sizes are changed on the shared paints during drawing, so a
 * size set by one layout carries into later draws.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.widget.SportAttr;

import java.text.DecimalFormat;

@SuppressLint("DrawAllocation")
public class StepRoundView extends View {

	/**
	 * Non-null only between startTest and endTest; getThreadState reports exactly this.
	 */
	private MThread mThread;
	// x y坐标距View边界的距离也就画布的padding值大小
	private int padding = 60;
	// 当前值
	private int curVal = 2000;

	/**
	 * Shown by layouts 4 and 18, and by layout 0 when typeDistance matches the distance flag;
	 * reads "-/-" until a setter supplies text.
	 */
	private String curValString = "-/-";
	// 总值
	private int goal = 4000;

	private String goalString = "";
	// 颜色
	private int fill_color;
	private int bg_color;
	private int text_deep_color;
	private int text_light_color;

	private int Pwidth;
	private int Phight;
	// 画笔
	private Paint paintBg;
    private Paint paintArc;
    private Paint paintTitle;


    private Paint paintVal;
    private Paint paintTitleSub;
    // 圆半径
	private float mRadius;
	// 控件中心点位置
	private int mXCenter;
	private int mYCenter;

	// 圆弧所在矩形
	private RectF rectF;

	private String title = "";
	private String title_sub = "";
	private String title_goal = "";


	/**
	 * The second pattern replaces the first, so output has one decimal and groups by threes, e.g.
	 * 1234.5 becomes "1,234.5" in a locale using commas.
	 */
	private DecimalFormat decimalFormat;

	/**
	 * Selects the onDraw layout: 0, 1, 4, 14 or 18; any other value draws nothing.
	 */
	private int type = 1;
	/**
	 * Only layout 0 reads it, to choose between curValString and curVal.
	 */
	private int typeDistance = 1;

	/**
	 * 线程是否运行
	 **/

	private boolean running = false;
	private int progress;
	// 扫过角度
	private int sweepAngle = 0;

	/**
	 * Wrap point of the animation, equal to the 300-degree track span, so the animated arc never
	 * runs past the track.
	 */
	private int endAngle = 300;

	@SuppressWarnings("deprecation")
	public StepRoundView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 获得布局文件中的属性值
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.GZStepRoundView, 0, 0);
		// Styleable indices: 0 background, 1 fill, 2 radius, 3 deep text, 4 light text. The radius
		// read here is replaced on every draw by one computed from the width.
		mRadius = typedArray.getDimension(2,
				80.0f);
		// Fill color drives both the arc and the value text until a setter replaces them.
		fill_color = typedArray.getColor(
				1, Color.WHITE);
		bg_color = typedArray.getColor(0,
				Color.WHITE);


        text_deep_color = typedArray.getColor(3,Color.WHITE);

        text_light_color = typedArray.getColor(4,Color.WHITE);


        // Must run after the colors are read, because the paints take them at creation.
        initVariable();
	}

	private void initVariable() {

		// 弧形画笔
		paintArc = new Paint();

		// Stroke widths and padding are raw pixels, unlike text sizes, which go through
		// DipToPixels.
		paintArc.setStrokeWidth(20);
		paintArc.setAntiAlias(true);
		paintArc.setStrokeCap(Paint.Cap.ROUND);
		// 填充颜色
		paintArc.setColor(fill_color);
		paintArc.setStyle(Paint.Style.STROKE);
		// 背景圆
		paintBg = new Paint();
		paintBg.setStrokeWidth(4);
		paintBg.setAntiAlias(true);
		paintBg.setStrokeCap(Paint.Cap.ROUND);
		// 填充颜色
		paintBg.setColor(getResources().getColor(R.color.white60));
		paintBg.setStyle(Paint.Style.STROKE);


        //绘制标题
        paintTitle = new Paint();
        paintTitle.setAntiAlias(true);
        paintTitle.setColor(text_deep_color);
        paintTitle.setStyle(Paint.Style.FILL);

		paintTitle.setTextSize(DipToPixels(getContext(), 15));

        //绘制副标题
        paintTitleSub = new Paint();
        paintTitleSub.setAntiAlias(true);
        paintTitleSub.setColor(text_light_color);
        paintTitleSub.setStyle(Paint.Style.FILL);
        paintTitleSub.setTextSize(DipToPixels(getContext(), 14));

        //绘制当前值
		paintVal = new Paint();
		paintVal.setAntiAlias(true);
		paintVal.setColor(fill_color);
		paintVal.setStyle(Paint.Style.FILL);
        paintVal.setTextSize(DipToPixels(getContext(), 36));

		decimalFormat=new DecimalFormat(",##0");//格式化设置
		decimalFormat.applyPattern(",##0.0");

	}

    /**
     * title_id is a string resource id and costomerColor a color resource id; both are resolved
     * here, not during drawing. typeDistance is reset to 1 here and in setBloodPressureProgcess;
     * only setDistanceProgcess sets it to a caller's value.
     */
    public void setProgcess(int type, int curVal, int goal, int title_id,String title_sub,String title_goal,int costomerColor) {

	    typeDistance = 1;
		this.type = type;
		this.curVal = curVal;
		this.goal = goal;
        this.title = getResources().getString(title_id);
        this.title_sub = title_sub;
		this.title_goal = title_goal;
		paintArc.setColor(getResources().getColor(costomerColor));
		paintVal.setColor(getResources().getColor(costomerColor));
		invalidate();
	}

    /**
     * Leaves curVal unchanged and stores only text, which layouts 4 and 18 print.
     */
    public void setBloodPressureProgcess(int type, String curValString, int goal, int title_id,String title_sub,String title_goal,int costomerColor) {

	    typeDistance = 1;
		this.type = type;
		this.curValString = curValString;
		this.goal = goal;
        this.title = getResources().getString(title_id);
        this.title_sub = title_sub;
		this.title_goal = title_goal;
		paintArc.setColor(getResources().getColor(costomerColor));
		paintVal.setColor(getResources().getColor(costomerColor));
		invalidate();
	}

    /**
     * The only setter that sets typeDistance and both value forms, letting layout 0 show the text
     * form in place of the integer.
     */
    public void setDistanceProgcess(int type,int typeDistance, int curVal, String curValString, int goal, int title_id,String title_sub,String title_goal,int costomerColor) {
		this.type = type;
		this.typeDistance = typeDistance;
		this.curVal = curVal;
		this.curValString = curValString;
		this.goal = goal;
        this.title = getResources().getString(title_id);
        this.title_sub = title_sub;
		this.title_goal = title_goal;
		paintArc.setColor(getResources().getColor(costomerColor));
		paintVal.setColor(getResources().getColor(costomerColor));
		invalidate();
	}


	/**
	 * Recomputes center and radius from the current size on every draw. The track's square is
	 * inset by padding*3/2 = 90 px, so for a 600 px wide view the center x is 300, the square
	 * spans 90..510 and mRadius is 300-90 = 210, the square's half side, so the dot lands on the
	 * arc. The square's bottom uses the width, so the circle is sized by width alone.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 控件的宽高
		Pwidth = getWidth();
		Phight = getHeight();
		// 中心点
		mXCenter = Pwidth / 2;
		mYCenter = Phight / 2;

        //圆形半径
		mRadius = mXCenter - (padding*3/2);

        switch (type) {
            // 进度环
            case 0:{
                rectF = new RectF(padding*3/2, padding*3/2, Pwidth - padding*3/2, Pwidth - padding*3/2);
                // calAngle(2000, 4000) gives 150, so the progress arc runs from 120 to 270
                // degrees, the top of the circle.
                canvas.drawArc(rectF, 120, calAngle(curVal,goal), false, paintArc);

                rectF = new RectF(padding*3/2, padding*3/2, Pwidth - padding*3/2, Pwidth - padding*3/2);
                // Remaining track starts where progress ends and covers the rest of the 300
                // degrees, e.g. 270 to 420 for the example above.
                canvas.drawArc(rectF, 120+calAngle(curVal,goal), 300-calAngle(curVal,goal), false, paintBg);

                //绘制当前点
                int comAngle=120+calAngle(curVal,goal);
                // Converts the end angle to a point on the circle for a 5 px dot; at 270 degrees
                // cos is 0 and sin is -1, giving (mXCenter, mYCenter - mRadius).
                canvas.drawCircle((float) (mXCenter + mRadius
                        * Math.cos(comAngle * Math.PI / 180)), (float) (mYCenter + mRadius
                        * Math.sin(comAngle * Math.PI / 180)), 5, paintArc);


                // Resets the title size because layouts 4 and 14 also set it; paintVal is not
                // reset here, so after a 50 dp layout the value keeps that size.
                paintTitle.setTextSize(DipToPixels(getContext(), 15));
                // Title baseline sits two thirds of the way from the top down to the upper edge of
                // a value-height block centered vertically.
                canvas.drawText(title, mXCenter-getTextWidth(paintTitle,title)/2, (mYCenter-getStringheight(paintVal)/2)/3*2, paintTitle);

                if (typeDistance ==  SportAttr.SPORT_FLAG_DISTANCE.intValue()) {
                    canvas.drawText(""+curValString, mXCenter-getTextWidth(paintVal,""+curValString)/2,mYCenter+getStringheight(paintVal)/3, paintVal);
                } else {
                    canvas.drawText(""+curVal, mXCenter-getTextWidth(paintVal,""+curVal)/2,mYCenter+getStringheight(paintVal)/3, paintVal);
                }

                canvas.drawText(title_sub,  mXCenter - getTextWidth(paintTitleSub, title_sub)/2,mYCenter +(mYCenter/3), paintTitleSub);
                // Goal text is measured with paintTitle and sits half a title line above the
                // circle's bottom point.
                canvas.drawText(title_goal,  mXCenter-getTextWidth(paintTitle, title_goal)/2,mYCenter+mRadius-(getStringheight(paintTitle)/2), paintTitle);

            }
            break;
            // 整数值加单位
            case 1:{
                rectF = new RectF(padding*3/2, padding*3/2, Pwidth - padding*3/2, Pwidth - padding*3/2);
                // Full track is drawn first so the animated arc paints over it.
                canvas.drawArc(rectF, 120, 300, false, paintBg);
                canvas.drawArc(rectF, 120, sweepAngle, false, paintArc);

                paintVal.setTextSize(DipToPixels(getContext(), 50));
                canvas.drawText(title, mXCenter-getTextWidth(paintTitle,title)/2.0f, (mYCenter-getStringheight(paintVal)/2)/3*2+getStringheight(paintTitle)/2, paintTitle);
                canvas.drawText(""+curVal, mXCenter-getTextWidth(paintVal,""+curVal)/2,mYCenter+getStringheight(paintVal)/3, paintVal);
                // Unit starts at the value's right edge with a leading space and uses the smaller
                // title paint.
                canvas.drawText(" "+title_sub, mXCenter+getTextWidth(paintVal,""+curVal)/2,mYCenter+getStringheight(paintVal)/3, paintTitle);

                //绘制当前点
                int comAngle=120+sweepAngle;
                canvas.drawCircle((float) (mXCenter + mRadius
                        * Math.cos(comAngle * Math.PI / 180)), (float) (mYCenter + mRadius
                        * Math.sin(comAngle * Math.PI / 180)), 5, paintArc);

			}
			break;
            // 字符串值
            case 4:{

                rectF = new RectF(padding*3/2, padding*3/2, Pwidth - padding*3/2, Pwidth - padding*3/2);
                canvas.drawArc(rectF, 120, 300, false, paintBg);
                canvas.drawArc(rectF, 120, sweepAngle, false, paintArc);

                paintVal.setTextSize(DipToPixels(getContext(), 50));
                canvas.drawText(title, mXCenter-getTextWidth(paintTitle,title)/2, (mYCenter-getStringheight(paintVal)/2)/3*2+getStringheight(paintTitle)/2, paintTitle);
                canvas.drawText(curValString, mXCenter-getTextWidth(paintVal,curValString)/2,mYCenter+getStringheight(paintVal)/3, paintVal);

                paintTitle.setTextSize(DipToPixels(getContext(), 15));

                //绘制当前点
                int comAngle=120+sweepAngle;
                canvas.drawCircle((float) (mXCenter + mRadius
                        * Math.cos(comAngle * Math.PI / 180)), (float) (mYCenter + mRadius
                        * Math.sin(comAngle * Math.PI / 180)), 5, paintArc);

            }
            break;
            // 一位小数值
            case 14:{

                rectF = new RectF(padding*3/2, padding*3/2, Pwidth - padding*3/2, Pwidth - padding*3/2);
                canvas.drawArc(rectF, 120, 300, false, paintBg);
                canvas.drawArc(rectF, 120, sweepAngle, false, paintArc);

                paintVal.setTextSize(DipToPixels(getContext(), 50));
                canvas.drawText(title, mXCenter-getTextWidth(paintTitle,title)/2, (mYCenter-getStringheight(paintVal)/2)/3*2+getStringheight(paintTitle)/2, paintTitle);

                // curVal holds tenths, so 1234 is shown as 123.4.
                canvas.drawText(""+decimalFormat.format(curVal*0.1), mXCenter-getTextWidth(paintVal,""+decimalFormat.format(curVal*0.1))/2,mYCenter+getStringheight(paintVal)/3, paintVal);


                paintTitle.setTextSize(DipToPixels(getContext(), 15));

                //绘制当前点
                int comAngle=120+sweepAngle;
                canvas.drawCircle((float) (mXCenter + mRadius
                        * Math.cos(comAngle * Math.PI / 180)), (float) (mYCenter + mRadius
                        * Math.sin(comAngle * Math.PI / 180)), 5, paintArc);

            }
            break;
            // 字符串值加单位
            case 18:{

                rectF = new RectF(padding*3/2, padding*3/2, Pwidth - padding*3/2, Pwidth - padding*3/2);
                canvas.drawArc(rectF, 120, 300, false, paintBg);
                canvas.drawArc(rectF, 120, sweepAngle, false, paintArc);

                paintVal.setTextSize(DipToPixels(getContext(), 50));
                canvas.drawText(title, mXCenter-getTextWidth(paintTitle,title)/2, (mYCenter-getStringheight(paintVal)/2)/3*2+getStringheight(paintTitle)/2, paintTitle);
                canvas.drawText(curValString, mXCenter-getTextWidth(paintVal,curValString)/2,mYCenter+getStringheight(paintVal)/3, paintVal);
                // Same as layout 1's unit, but without the leading space.
                canvas.drawText(title_sub, mXCenter+getTextWidth(paintVal,""+curValString)/2,mYCenter+getStringheight(paintVal)/3, paintTitle);
                //绘制当前点
                int comAngle=120+sweepAngle;
                canvas.drawCircle((float) (mXCenter + mRadius
                        * Math.cos(comAngle * Math.PI / 180)), (float) (mYCenter + mRadius
                        * Math.sin(comAngle * Math.PI / 180)), 5, paintArc);

            }
            break;


            default:
                break;
        }
	}

	/**
	 * ascent is negative, so descent minus ascent is the full line height, rounded up.
	 */
	public float getStringheight(Paint _paint) {
		Paint.FontMetrics fm = _paint.getFontMetrics();
		return (float) Math.ceil(fm.descent - fm.ascent);
	}

	/**
	 * Sums each glyph width rounded up, so the result can slightly exceed the measured width; null
	 * or empty text gives 0.
	 */
	public int getTextWidth(Paint paint, String str) {
		int iRet = 0;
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

	public static int DipToPixels(Context context, int dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round to nearest: 15 dp at density 1.5 is 22.5 + 0.5 = 23
		// px.
		return (int) (dip * scale + 0.5f);
	}

	// 开始线程
	public void startTest() {
		// running is set before start so the loop's first check passes.
		running = true;
        if(mThread == null) {
            mThread = new MThread();
        }
        mThread.start();
	}

	// 结束线程
	public void endTest() {
		// Clearing running ends the loop at its next check; the interrupt cuts the current 50 ms
		// sleep short.
		running = false;
        if(mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
		sweepAngle = 0;
		invalidate();
	}

	// 动画线程
	class MThread extends Thread {
		@Override
		public void run() {

			// Each pass advances one degree and posts a redraw; postInvalidate is the form
			// callable off the UI thread.
			while (running) {

				startRun();
				postInvalidate();

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop then re-reads running to decide
					// whether to continue.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A full sweep takes 300 steps of about 50 ms, roughly 15 seconds, then restarts at 0.
	 */
	private void startRun() {
			sweepAngle += 1;
			if (sweepAngle >= endAngle)
				sweepAngle = 0;
	}

    public boolean getThreadState(){
        if(mThread != null){
            return true;
        }
        return false;
    }

    /**
     * Maps val/goal onto the 300-degree span and caps it at 300: 3000 of 4000 gives 225, 5000 of
     * 4000 gives 300. A zero goal yields 300 for positive val via infinity, and 0 when val is also
     * 0, since NaN casts to 0.
     */
    private int calAngle(int val,int goal){
		float angle = ((float) (val/(float)goal))*300;
		if(angle > 300){
			angle = 300;
		}
		return (int) angle;
	}
}
