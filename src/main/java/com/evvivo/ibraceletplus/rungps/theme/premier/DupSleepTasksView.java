/*
 * Draws a circular sleep chart: a translucent gray track, an "awake" base arc, one coloured arc
 * per sleep segment, a 24-hour dial with labels at 0, 6, 12 and 18 and hourly ticks, and centred
 * text lines. Colours and sizes come from styled attributes in the constructor, which then builds
 * every Paint once. Drawing only happens after the eight-argument setProgress has supplied a
 * SleepItem array; the four-argument overload only updates the text lines. Both setters store
 * their values and request a redraw, and onDraw reads the stored fields.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SleepItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 睡眠环
 */
public class DupSleepTasksView extends View {
    /**
     * Only checked for being negative in onDraw, which then skips all drawing.
     */
    private int mProgress;
    private String mCount;
  /**
   * Both default to empty strings so they can be measured before the eight-argument setter
   * provides real values.
   */
  private   String  sleep_starttime="";
    private   String  sleep_endtime="";

    private String mTitle;
    private String mSubTitle;

    /**
     * Inner radius of the coloured ring; text sizes are derived from it as well (radius/4 for the
     * main value, radius/8 for labels).
     */
    private float mRadius;//大径
    private int mRingColor;//浅睡前景色
    private int mCircleColorDeep;//深睡前景色
    private int mCircleColorExtremelyLight;//极轻睡前景色
    private int mCircleColorEmpty;//清醒前景色
    private float mStrokeWidth;//环的宽度
    /**
     * Centre line of the coloured ring's stroke, set so that the stroke's inner edge sits exactly
     * at mRadius.
     */
    private float mRingRadius;

    private int mOuterRingColor;//最外环的颜色
    private float mOuterStrokeWidth;//环的宽度
    private float mOuterRingRadius;//环的半径
    private int mDataTextColor;//数据字体颜色
    private int mDescTextColor;//描述字体颜色



    private Paint mRingPaint;
    private Paint mRingDeepPaint;
    private Paint mRingExtremelyLightPaint;
    private Paint mRingEmptyPaint;
    private Paint mClockLightPaint;
    private Paint mCirclePaint;

    private Paint mClockPaint;
    private Paint mClockGrayPaint;
    private Paint mClockTextPaint;
    /**
     * Scratch value reused for each text's measured width in onDraw so it can be centred or
     * right-aligned.
     */
    private float mTxtWidth;
    private float mTxtHeight;
    private Paint mOuterRingPaint;

    private Paint mOuterRingGrayPaint;

    private Paint mDataTextPaint;
    private Paint mDescTextPaint;
    private float mFingerRingRadius;

    private int mXCenter;
    private int mYCenter;
    /**
     * Angle in degrees where the sleep arcs and the gray track begin; -90 is 12 o'clock on
     * Android's canvas, where 0 is 3 o'clock and angles grow clockwise.
     */
    private float mStartAngle;

    /**
     * Slots drawn in order around the ring; a null slot is a 2.5° gap with no coloured segment.
     */
    private SleepItem[] mSleepItem;


    /**
     * Attributes must be read before initVariable, because the paints copy the colours and widths
     * loaded there.
     */
    public DupSleepTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    /**
     * Reads dimensions and colours from the GZSleepTasksView styleable by index position, then
     * derives the ring radii from them.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.GZSleepTasksView,
                0, 0);

        // The integer arguments are positions in the styleable array, so they must follow the
        // attribute order declared for GZSleepTasksView.
        mRadius = typedArray.getDimension(4, 80);
        mRingColor = typedArray.getColor(5, Color.WHITE);//浅睡
        mCircleColorDeep = typedArray.getColor(6, Color.WHITE);//深睡
        mCircleColorExtremelyLight = typedArray.getColor(8, Color.WHITE);//极静睡
        mCircleColorEmpty = typedArray.getColor(7, Color.WHITE);//清醒
        mStrokeWidth = typedArray.getDimension(9, 10);
        mOuterRingColor = typedArray.getColor(2, Color.WHITE);
        mOuterStrokeWidth = typedArray.getDimension(3, 20);
        mDataTextColor = typedArray.getColor(0, Color.WHITE);
        mDescTextColor = typedArray.getColor(1, Color.WHITE);

        // Strokes are centred on their path, so half the width is added: with the defaults (80
        // radius, 10 stroke) the coloured ring spans radius 80 to 90, and the outer radius is 80 +
        // 20/2 = 90.
        mRingRadius = mRadius+mStrokeWidth/2;
        mOuterRingRadius = mRadius+mOuterStrokeWidth/2;
        mFingerRingRadius = mRadius+mOuterStrokeWidth;
    }

    /**
     * Creates one Paint per visual role so that onDraw allocates no paints; the widths and colours
     * come from the fields set in initAttrs.
     */
    private void initVariable() {
        mStartAngle  = -90;

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mOuterRingPaint =  new Paint();
        mOuterRingPaint.setAntiAlias(true);
        mOuterRingPaint.setColor(mOuterRingColor);
        mOuterRingPaint.setStyle(Paint.Style.STROKE);
        mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);
        // Alpha is applied after setColor, because setColor also replaces the alpha.
        mOuterRingPaint.setAlpha(30);

        mOuterRingGrayPaint =  new Paint();
        mOuterRingGrayPaint.setAntiAlias(true);
        mOuterRingGrayPaint.setColor(getResources().getColor(R.color.activity_ring_gray));
        mOuterRingGrayPaint.setStyle(Paint.Style.STROKE);
        // Half-width stroke: the gray track covers only the inner half of the outer band (see the
        // insets in onDraw).
        mOuterRingGrayPaint.setStrokeWidth(mOuterStrokeWidth/2f);
        mOuterRingGrayPaint.setAlpha(50);

        mRingDeepPaint = new Paint();
        mRingDeepPaint.setAntiAlias(true);
        mRingDeepPaint.setColor(mCircleColorDeep);
        mRingDeepPaint.setStyle(Paint.Style.STROKE);
        mRingDeepPaint.setStrokeWidth(mStrokeWidth);

        mRingExtremelyLightPaint = new Paint();
        mRingExtremelyLightPaint.setAntiAlias(true);
        mRingExtremelyLightPaint.setColor(mCircleColorExtremelyLight);
        mRingExtremelyLightPaint.setStyle(Paint.Style.STROKE);
        mRingExtremelyLightPaint.setStrokeWidth(mStrokeWidth);

        mRingEmptyPaint = new Paint();
        mRingEmptyPaint.setAntiAlias(true);
        mRingEmptyPaint.setColor(mCircleColorEmpty);
        mRingEmptyPaint.setStyle(Paint.Style.STROKE);
        mRingEmptyPaint.setStrokeWidth(mStrokeWidth);

        mClockPaint = new Paint();
        mClockPaint.setAntiAlias(true);
        mClockPaint.setColor(mCircleColorDeep);
        mClockPaint.setStyle(Paint.Style.STROKE);
        mClockPaint.setStrokeWidth(mOuterStrokeWidth/2f);

        mClockLightPaint = new Paint();
        mClockLightPaint.setAntiAlias(true);
        mClockLightPaint.setColor(mRingColor);
        mClockLightPaint.setStyle(Paint.Style.STROKE);
        mClockLightPaint.setStrokeWidth(mOuterStrokeWidth/2f);

        mClockGrayPaint = new Paint();
        mClockGrayPaint.setAntiAlias(true);
        mClockGrayPaint.setColor(getResources().getColor(R.color.white20));
        mClockGrayPaint.setStyle(Paint.Style.STROKE);
        mClockGrayPaint.setStrokeWidth(mOuterStrokeWidth/2f);

        mDataTextPaint = new Paint();
        mDataTextPaint.setAntiAlias(true);
        mDataTextPaint.setStyle(Paint.Style.FILL);
        mDataTextPaint.setColor(getResources().getColor(R.color.white));
        mDataTextPaint.setTextSize(mRadius/4);

        mClockTextPaint = new Paint();
        mClockTextPaint.setAntiAlias(true);
        mClockTextPaint.setStyle(Paint.Style.FILL);
        mClockTextPaint.setColor(mDataTextColor);
        mClockTextPaint.setTextSize(mRadius/8);
        mClockTextPaint.setTypeface(Typeface.DEFAULT_BOLD);


        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(mDescTextColor);
        mDescTextPaint.setTextSize(mRadius/8);

        //计算数据文字的高度
        Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
        // Line height of the main value text, used to place it slightly below the centre.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is recomputed on every draw, so size changes need no extra handling.
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;

        // Nothing, not even the dial, is drawn until the eight-argument setter has provided an
        // array and the progress is not negative.
        if (mProgress < 0 || mSleepItem == null) return;

        // 计算进度，算出弧度

        float sweepAngle = 0;
        // The track length counts every slot, null or not, at 2.5° each: 10 slots give 25°, and
        // 144 slots make a full 360° circle.
        for (int i = 0; i < mSleepItem.length; i++) {
            sweepAngle += 2.5;
        }

        RectF oval1OuterGray = new RectF();
        // Radius mOuterRingRadius - ow/4 with a stroke of ow/2 spans mRadius to mRadius + ow/2 (80
        // to 90 with the defaults). Right and bottom reduce to centre plus that radius.
        oval1OuterGray.left = mXCenter - mOuterRingRadius + mOuterStrokeWidth / 4;
        oval1OuterGray.top = mYCenter - mOuterRingRadius + mOuterStrokeWidth / 4;
        oval1OuterGray.right = mXCenter - mOuterRingRadius + mOuterRingRadius * 2 - mOuterStrokeWidth / 4;
        oval1OuterGray.bottom = mYCenter - mOuterRingRadius + mOuterRingRadius * 2 - mOuterStrokeWidth / 4;
        // The extra 1° makes the track slightly longer than the slots it covers.
        canvas.drawArc(oval1OuterGray, mStartAngle, sweepAngle + 1, false, mOuterRingGrayPaint);

        // Shared bounds for the awake base arc and every sleep segment, so all of them are drawn
        // on the same circle.
        RectF oval1 = new RectF();
        oval1.left = mXCenter - mRingRadius;
        oval1.top = mYCenter - mRingRadius;
        oval1.right = mXCenter - mRingRadius + mRingRadius * 2;
        oval1.bottom = mYCenter - mRingRadius + mRingRadius * 2;

        //清醒时间显示
        int start =0;
        int end = 0;
        boolean found = false;
        float startAngle = mStartAngle;
        // Finds the first and last non-null slots; if every slot is null, both stay 0 and the
        // awake arc below has zero sweep.
        for (int i = 0; i < mSleepItem.length; i++) {
            if(mSleepItem[i]!=null){
                if(!found){
                    start=i;
                    found = true;
                }
                end = i;
            }
        }
        // Awake arc measured in 2.5° slot steps from the first to the last non-null slot index:
        // first 3 and last 9 start at mStartAngle + 7.5 and sweep 15°. It is drawn first so that
        // the sleep segments paint over it.
        canvas.drawArc(oval1, 2.5f*start+startAngle, 2.5f*(end-start), false, mRingEmptyPaint);

        //画图
        for (int i = 0; i < mSleepItem.length; i++) {
            // The default advance for a null slot; non-null items use their own getmAngle instead.
            float angle=2.5f;
            if (mSleepItem[i] != null) {
                angle = mSleepItem[i].getmAngle();
                // Only types 1 to 4 are drawn; any other type still advances the angle but leaves
                // no arc.
                switch (mSleepItem[i].getmType()) {
                    case 4: //深睡
                        // Each segment sweeps 1° more than its angle, so neighbouring segments
                        // overlap rather than meet edge to edge.
                        canvas.drawArc(oval1, startAngle, angle + 1, false, mRingDeepPaint);
                        break;
                    case 3: //浅睡
                        canvas.drawArc(oval1, startAngle, angle + 1, false, mRingPaint);
                        break;
                    case 2: //极轻睡
                        canvas.drawArc(oval1, startAngle, angle + 1, false, mRingExtremelyLightPaint);
                        break;
                    case 1: //清醒
                        canvas.drawArc(oval1, startAngle, angle + 1, false, mRingEmptyPaint);
                        break;
                }
            }
            // Advancing happens for every slot, so later segments keep their positions even when
            // earlier slots are null.
            startAngle += angle;
        }

        // Radius mOuterRingRadius + ow/4 with a stroke of ow/2 covers the outer half of the band
        // (90 to 100 with the defaults), outside the gray track.
        RectF oval1Outer = new RectF();
        oval1Outer.left = mXCenter - mOuterRingRadius - mOuterStrokeWidth / 4;
        oval1Outer.top = mYCenter - mOuterRingRadius - mOuterStrokeWidth / 4;
        oval1Outer.right = mXCenter - mOuterRingRadius + mOuterRingRadius * 2 + mOuterStrokeWidth / 4;
        oval1Outer.bottom = mYCenter - mOuterRingRadius + mOuterRingRadius * 2 + mOuterStrokeWidth / 4;

        //时钟
        //设置文字的开始坐标
        Paint.FontMetrics fm1 = mClockTextPaint.getFontMetrics();
        // Label height, used to centre the hour labels vertically at the 3 and 9 o'clock
        // positions.
        int strringHeight = (int) Math.ceil(fm1.descent - fm1.ascent);

        //时间格式
        new SimpleDateFormat("h", Locale.getDefault());
        // The "H" pattern gives the 24-hour value without padding, so hours 0, 6, 12 and 18 become
        // "0", "6", "12" and "18".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("H", Locale.getDefault());
        new SimpleDateFormat("h a", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();

        // Only the hour and minute are set on the current date; the date itself does not affect
        // the formatted hour.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);

        String result3 = simpleDateFormat.format(calendar.getTime());
        mTxtWidth = mClockTextPaint.measureText(result3, 0, result3.length());
        // The "0" label sits at the top, just inside the outer band: its baseline is mRadius + ow
        // below the centre's top edge, moved down by half a label height plus 10px.
        canvas.drawText(result3, mXCenter - mTxtWidth / 2, mYCenter - (mRadius+mOuterStrokeWidth) + strringHeight / 2+10, mClockTextPaint);
        // On this dial 15° equals one hour, so ticks at -75 through -15 mark hours 1 to 5. Each
        // tick is two adjacent 0.5° arcs, about 1° wide.
        for(int i =0;i<5;i++){
            canvas.drawArc(oval1Outer, -75+15f*i-0.5f, 0.5f, false, mClockGrayPaint);
            canvas.drawArc(oval1Outer, -75+15f*i-0.5f+0.5f, 0.5f, false, mClockGrayPaint);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        String result1 = simpleDateFormat.format(calendar.getTime());
        mTxtWidth = mClockTextPaint.measureText(result1, 0, result1.length());
        // The "6" label is right-aligned 5px inside the band's right edge; the ticks that follow
        // at 15° to 75° mark hours 7 to 11.
        canvas.drawText(result1, mXCenter + (mRadius+mOuterStrokeWidth) - mTxtWidth-5, mYCenter+strringHeight/3, mClockTextPaint);
        for(int i =0;i<5;i++){
            canvas.drawArc(oval1Outer, 15+15f*i+0.5f, 0.5f, false, mClockGrayPaint);
            canvas.drawArc(oval1Outer, 15+15f*i, 0.5f, false, mClockGrayPaint);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        String result5 = simpleDateFormat.format(calendar.getTime());
        mTxtWidth = mClockTextPaint.measureText(result5, 0, result5.length());
        canvas.drawText(result5, mXCenter - mTxtWidth / 2, mYCenter+(mRadius+mOuterStrokeWidth)-5, mClockTextPaint);
        for(int i =0;i<5;i++){
            canvas.drawArc(oval1Outer, 105+15f*i+0.5f, 0.5f, false, mClockGrayPaint);
            canvas.drawArc(oval1Outer, 105+15f*i, 0.5f, false, mClockGrayPaint);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        String result4 = simpleDateFormat.format(calendar.getTime());
        mTxtWidth = mClockTextPaint.measureText(result4, 0, result4.length());
        // The "18" label starts at the band's left edge; the ticks from -165° to -105° mark hours
        // 19 to 23.
        canvas.drawText(result4, mXCenter - (mRadius+mOuterStrokeWidth), mYCenter+strringHeight/3, mClockTextPaint);
        for(int i =0;i<5;i++){
            canvas.drawArc(oval1Outer, -165+15f*i-0.5f, 0.5f, false, mClockGrayPaint);
            canvas.drawArc(oval1Outer, -165+15f*i-0.5f+0.5f, 0.5f, false, mClockGrayPaint);
        }

        //第一行文字
        String text1 = mCount;
        // mCount, mTitle and mSubTitle must be set before the first draw, since measuring a null
        // string throws.
        mTxtWidth = mDataTextPaint.measureText(text1, 0, text1.length());
        canvas.drawText(text1, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 6, mDataTextPaint);

        //第二行文字
        Paint.FontMetrics fm2 = mDescTextPaint.getFontMetrics();
        // The label line height is the unit for the vertical stack: title at -2 lines, start time
        // at +2, end time at +3, subtitle at +5 from the centre.
        int descTxtHeight = (int) Math.ceil(fm2.descent - fm2.ascent);

        String text2 = mTitle;
        mTxtWidth = mDescTextPaint.measureText(text2, 0, text2.length());
        canvas.drawText(text2, mXCenter - mTxtWidth / 2, mYCenter - descTxtHeight*2, mDescTextPaint);

        String text3 = mSubTitle;
        mTxtWidth = mDescTextPaint.measureText(text3, 0, text3.length());
        canvas.drawText(text3, mXCenter - mTxtWidth / 2, mYCenter + descTxtHeight*5, mDescTextPaint);

        String text6 = sleep_starttime;
        mTxtWidth = mDescTextPaint.measureText(text6, 0, text6.length());
        canvas.drawText(text6, mXCenter - mTxtWidth / 2, mYCenter + descTxtHeight*2, mDescTextPaint);

        String text7 = sleep_endtime;
        mTxtWidth = mDescTextPaint.measureText(text7, 0, text7.length());
        canvas.drawText(text7, mXCenter - mTxtWidth / 2, mYCenter + descTxtHeight*3, mDescTextPaint);
    }


    /**
     * Updates only the text lines and keeps the current sleep items and start angle, so it cannot
     * trigger the first drawing by itself.
     */
    public void setProgress(int progress, String count, String title, String subTitle) {
        mProgress = progress;
        mCount = count;
        mTitle = title;
        mSubTitle = subTitle;

        // postInvalidate lets these setters be called from a non-UI thread.
        postInvalidate();
    }

    /**
     * Replaces every drawn value, including the slot array (stored by reference) and the start
     * angle; the dial labels stay fixed whatever angle is given.
     */
    public void setProgress(int progress, String sleep_starttime, String sleep_endtime, String count, String title, String subTitle, float mStartAngle, SleepItem sleepItem[]) {
        mProgress = progress;
        mCount = count;
        this.sleep_starttime = sleep_starttime;
        this.sleep_endtime = sleep_endtime;
        mTitle = title;
        mSubTitle = subTitle;
        mSleepItem = sleepItem;
        this.mStartAngle = mStartAngle;

        postInvalidate();
    }

}
