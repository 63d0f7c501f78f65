/*
 * Draws a circular dashboard: a background ring bitmap, four item tiles at the top, left, bottom
 * and right with one highlighted, an icon on each tile, a progress arc, and a block of centred
 * text whose content depends on the selected mode. Text and progress arrive through setProgress
 * for mode 1 and setModeInfo for modes 2 to 4. Both setters write the same progress field, so the
 * last call wins. Every bitmap and the bitmap paint come from static getters on
 * PremierMainFragment, so those must be loaded before the view first draws. The constructor reads
 * the styled attributes first and then builds the paints from those values.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

/**
 * Is inflated from XML only, since the only constructor takes an AttributeSet; sizes and colours
 * come from the PremierSportTasksView styleable.
 */
public class PremierSportTasksView extends View {

    /**
     * Is the denominator for the arc sweep: progress 25 gives 25 / 100 * 360 = 90 degrees.
     */
    private int mTotalProgress = 100;
    /**
     * A negative value skips the arc and all centre text and buttons in onDraw; values above 100
     * give a sweep past 360 degrees, which draws the full circle.
     */
    private int mProgress;
    private float mRingRadius; // 圆环半径
    private float mRadius; // 饼状图半径
    private int mRingColor; // 圆环颜色
    private int mRingBgColor; // 圆环背景颜色
    private float mStrokeWidth; // 圆环宽度
    private float mOuterRingRadius; //外环半径
    private float mOuterStrokeWidth; //外环宽度
    private int mOuterRingColor; //外环颜色
    /**
     * Holds the view centre in whole pixels; onDraw recomputes it each time from the current width
     * and height.
     */
    private int mXCenter;
    private int mYCenter;
    private String mTitle;
    private String mCount;
    private String mCaloriesTitle;
    private String mCalories;
    private String mPurposeCount;
    private String mSubTitle;
    /**
     * Is measured from the large paint only, but serves as the line-spacing unit for text of all
     * three sizes.
     */
    private float mTxtHeight;
    /**
     * Scratch value overwritten for each string before that string is centred.
     */
    private float mTxtWidth;
    private int mDataTextColor;
    private int mDescTextColor;
    private float mMargin;
    private float mTextLargeSize;
    private float mTextMiddleSize;
    private float mTextSmallSize;
    private Paint mRingPaint = null; // 画圆环的画笔
    private Paint mOuterRingPaint = null;
    private Paint mLargeTextPaint;
    private Paint mMiddleTextPaint;
    private Paint mSmallTextPaint;
    private Paint mRingBgPaint;

    /**
     * The mode fields below are filled by setModeInfo; mModeIsSleep also picks the background ring
     * bitmap in every mode.
     */
    private String mModeTitle;
    private String mModeData;
    private String mModeState;
    private String mModeAction;
    private boolean mModeIsSleep;


    /**
     * Is built on the first draw around the centre at that moment and is not rebuilt afterwards,
     * even if the view size changes.
     */
    private SweepGradient mRingShader = null;
    //选择的模块
    private int mSelectMode = 1;

    /**
     * initAttrs must run before initVariable, because the paints copy the colours, widths and text
     * sizes that initAttrs stores.
     */
    public PremierSportTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }
    /**
     * Does not invalidate the view, so these values appear only on the next redraw, such as the
     * one a setProgress call posts.
     */
    public void setModeInfo(int progress, String modeTitle, String modeData, String modeState, String modeAction, boolean isSleep) {

        this.mProgress = progress;
        this.mModeTitle=modeTitle;
        this.mModeData=modeData;
        this.mModeState=modeState;
        this.mModeAction=modeAction;
        this.mModeIsSleep=isSleep;

    }

    public int getmSelectMode() {
        return mSelectMode;
    }

    /**
     * Does not trigger a redraw by itself.
     */
    public void setmSelectMode(int mSelectMode) {
        this.mSelectMode = mSelectMode;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // The typed array is read by raw positions 0 to 11, which must match the attribute order
        // of the PremierSportTasksView styleable.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes
                (attrs, R.styleable.PremierSportTasksView, 0, 0);
        // The fallback values are raw pixels, not dp, because getDimension returns its default
        // unconverted.
        mRadius = typedArray.getDimension(5, 80);
        mRingColor = typedArray.getColor(7, Color.WHITE);
        mRingBgColor = typedArray.getColor(6, Color.WHITE);
        mStrokeWidth = typedArray.getDimension(8, 5);
        mOuterRingColor = typedArray.getColor(3, Color.WHITE);
        mOuterStrokeWidth = typedArray.getDimension(4, 20);
        mDataTextColor = typedArray.getColor(0, Color.WHITE);
        mDescTextColor = typedArray.getColor(1, Color.WHITE);
        mMargin = typedArray.getDimension(2, 20);
        mTextLargeSize = typedArray.getDimension(9, 20);
        mTextMiddleSize = typedArray.getDimension(10, 20);
        mTextSmallSize = typedArray.getDimension(11, 20);
        // Centres the stroke on mRadius plus half its width, so its inner edge sits at mRadius: a
        // radius of 80 and a stroke of 5 give 82.5.
        mRingRadius = mRadius + mStrokeWidth / 2;
        mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
    }

    private void initVariable() {
        // The background paint uses the outer stroke width, not mStrokeWidth.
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

        mLargeTextPaint = new Paint();
        mLargeTextPaint.setAntiAlias(true);
        mLargeTextPaint.setStyle(Paint.Style.FILL);
        mLargeTextPaint.setColor(mDataTextColor);
        mLargeTextPaint.setTextSize(mTextLargeSize);

        mMiddleTextPaint = new Paint();
        mMiddleTextPaint.setAntiAlias(true);
        mMiddleTextPaint.setStyle(Paint.Style.FILL);
        mMiddleTextPaint.setColor(mDescTextColor);
        mMiddleTextPaint.setTextSize(mTextMiddleSize);

        mSmallTextPaint = new Paint();
        mSmallTextPaint.setAntiAlias(true);
        mSmallTextPaint.setStyle(Paint.Style.FILL);
        mSmallTextPaint.setColor(mDescTextColor);
        mSmallTextPaint.setTextSize(mTextSmallSize);

        // Text height is ascent to descent of the large font, rounded up: an ascent of -37.1 and a
        // descent of 9.8 give 47.
        Paint.FontMetrics fontMetrics = mLargeTextPaint.getFontMetrics();
        mTxtHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Reads the mode once, so tiles and text in a single draw follow the same value.
        int selectMode = mSelectMode;


        mXCenter = width / 2;
        mYCenter = height / 2;
        // The sweep gradient runs white to green around the centre; a null positions array spreads
        // the two colours evenly over the full turn.
        if (mRingShader == null) {
            mRingShader = new SweepGradient(mXCenter, mYCenter,
                    new int[]{Color.WHITE, Color.GREEN},
                    null);
            Matrix matrix = new Matrix();
            // A sweep gradient starts at the 3 o'clock angle; rotating it by -90 degrees moves its
            // start to 12 o'clock, where the arc also starts, so the arc turns from white to green
            // as it fills clockwise.
            matrix.setRotate(-90, mXCenter, mYCenter);
            mRingShader.setLocalMatrix(matrix);
            mRingPaint.setShader(mRingShader);
        }


        // Half the selected tile's size, or 0 if its bitmap is missing, is the offset used to
        // place the ring, tiles, icons and mode text.
        Bitmap main_item_selected_bmp = PremierMainFragment.getMainItemSelectedBmp();
        int main_item_selected_width = 0;
        int main_item_selected_height = 0;
        if (main_item_selected_bmp != null) {
            main_item_selected_width = main_item_selected_bmp.getWidth();
            main_item_selected_height = main_item_selected_bmp.getHeight();
        }
        // Integer division happens before the float conversion: a width of 101 gives 50, not 50.5.
        float main_item_selected_pivot_x = main_item_selected_width / 2;
        float main_item_selected_pivot_y = main_item_selected_height / 2;

        Bitmap ring_bmp = PremierMainFragment.getRingBmp();
        int ring_bmp_width = 0;
        int ring_bmp_height = 0;
        if (ring_bmp != null) {
            ring_bmp_width = ring_bmp.getWidth();
            ring_bmp_height = ring_bmp.getHeight();
        }

        // Is filled only when the arc is drawn.
        RectF oval = new RectF();

        if(mModeIsSleep){
            Bitmap ring_sleep_bmp = PremierMainFragment.getRingSleepBmp();
            if (ring_sleep_bmp != null) {
                // The ring's top-left corner sits half a tile in from the view's top-left corner,
                // so the ring lies inside the four tiles.
                canvas.drawBitmap(ring_sleep_bmp, main_item_selected_pivot_x, main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
            }

        }else{
            if(ring_bmp!=null){
                canvas.drawBitmap(ring_bmp, main_item_selected_pivot_x, main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
            }

        }



        // Tiles sit at top centre, left middle, bottom centre and right middle; the selected
        // bitmap's size positions the normal bitmap too, so both must be the same size to line up.
        // Mode 1 highlights the top tile, 2 the left, 3 the bottom and 4 the right.
        if (selectMode == 1) {
            canvas.drawBitmap(PremierMainFragment.getMainItemSelectedBmp(), mXCenter - main_item_selected_pivot_x, 0, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), 0, mYCenter - main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), mXCenter - main_item_selected_pivot_x, height - main_item_selected_height, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), width - main_item_selected_width, mYCenter - main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
        } else if (selectMode == 2) {
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), mXCenter - main_item_selected_pivot_x, 0, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemSelectedBmp(), 0, mYCenter - main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), mXCenter - main_item_selected_pivot_x, height - main_item_selected_height, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), width - main_item_selected_width, mYCenter - main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
        } else if (selectMode == 3) {
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), mXCenter - main_item_selected_pivot_x, 0, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), 0, mYCenter - main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemSelectedBmp(), mXCenter - main_item_selected_pivot_x, height - main_item_selected_height, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), width - main_item_selected_width, mYCenter - main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
        } else if (selectMode == 4) {
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), mXCenter - main_item_selected_pivot_x, 0, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), 0, mYCenter - main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemNormalBmp(), mXCenter - main_item_selected_pivot_x, height - main_item_selected_height, PremierMainFragment.getRingBmpPaint());
            canvas.drawBitmap(PremierMainFragment.getMainItemSelectedBmp(), width - main_item_selected_width, mYCenter - main_item_selected_pivot_y, PremierMainFragment.getRingBmpPaint());
        }


        // These four icon bitmaps are read without null checks, so they must be non-null whenever
        // the view draws.
        int main_item_running_width = PremierMainFragment.getMain_item_running_bmp().getWidth();
        int main_item_running_height = PremierMainFragment.getMain_item_running_bmp().getHeight();
        int main_item_friend_width = PremierMainFragment.getMain_item_friend_bmp().getWidth();
        int main_item_friend_height = PremierMainFragment.getMain_item_friend_bmp().getHeight();
        int main_item_health_width = PremierMainFragment.getMain_item_health_bmp().getWidth();
        int main_item_health_height = PremierMainFragment.getMain_item_health_bmp().getHeight();
        int main_item_sleep_width = PremierMainFragment.getMain_item_sleep_bmp().getWidth();
        int main_item_sleep_height = PremierMainFragment.getMain_item_sleep_bmp().getHeight();

        // Each icon is centred on its tile's centre: the top tile's centre is at (mXCenter,
        // pivot_y), and the icon is shifted left and up by half its own size.
        canvas.drawBitmap(PremierMainFragment.getMain_item_running_bmp(), mXCenter - main_item_running_width / 2, 0 + (int) main_item_selected_pivot_y - main_item_running_height / 2, PremierMainFragment.getRingBmpPaint());
        canvas.drawBitmap(PremierMainFragment.getMain_item_friend_bmp(), 0 + (int) main_item_selected_pivot_x - main_item_friend_width / 2, mYCenter - main_item_friend_height / 2, PremierMainFragment.getRingBmpPaint());
        canvas.drawBitmap(PremierMainFragment.getMain_item_health_bmp(), mXCenter - main_item_health_width / 2, height - (int) main_item_selected_pivot_y - main_item_health_height / 2, PremierMainFragment.getRingBmpPaint());
        canvas.drawBitmap(PremierMainFragment.getMain_item_sleep_bmp(), width - (int) main_item_selected_pivot_x - main_item_sleep_width / 2, mYCenter - main_item_sleep_height / 2, PremierMainFragment.getRingBmpPaint());


            // Every piece of mode content below is nested in this check, so a negative progress
            // hides all of it.
            if (mProgress >= 0) {
                // A square of side 2 * mRingRadius centred on the view centre bounds the arc.
                oval.left = mXCenter - mRingRadius;                         // 左上角的x
                oval.top = mYCenter - mRingRadius;                         // 左上角的y
                oval.right = mXCenter - mRingRadius + mRingRadius * 2;          // 右下角的x
                oval.bottom = mYCenter - mRingRadius + mRingRadius * 2;        // 右下角的y
                // Starts at -90 degrees (12 o'clock) and sweeps clockwise: progress 50 sweeps 180
                // degrees.
                canvas.drawArc(oval, -90, ((float) mProgress / mTotalProgress) * 360, false, mRingPaint);
                // Mode 1 stacks six baselines around the centre in multiples of mTxtHeight (-1.75,
                // -0.75, 0, +2/3, +1.5, +2.23); with a height of 40 and a centre y of 300 they
                // fall at 230, 270, 300, 326.7, 360 and 389.2. Null strings are skipped, but their
                // slots stay fixed.
                if(selectMode==1){
                    if (mTitle != null) {
                        // Each string is measured with the paint that will draw it, and x is set
                        // to the centre minus half that width, which centres it horizontally.
                        mTxtWidth = mMiddleTextPaint.measureText(mTitle, 0, mTitle.length());
                        canvas.drawText(mTitle,
                                mXCenter - mTxtWidth / 2,
                                (float) (mYCenter - (mTxtHeight * 1.75)),
                                mMiddleTextPaint);
                    }
                    if (mCount != null) {
                        mTxtWidth = mLargeTextPaint.measureText(mCount, 0, mCount.length());
                        canvas.drawText(mCount,
                                mXCenter - mTxtWidth / 2,
                                (float) (mYCenter - (mTxtHeight * 0.75)),
                                mLargeTextPaint);
                    }
                    if (mCaloriesTitle != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mCaloriesTitle, 0, mCaloriesTitle.length());
                        canvas.drawText(mCaloriesTitle,
                                mXCenter - mTxtWidth / 2,
                                mYCenter,
                                mSmallTextPaint);
                    }
                    if (mCalories != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mCalories, 0, mCalories.length());
                        canvas.drawText(mCalories,
                                mXCenter - mTxtWidth / 2,
                                mYCenter + mTxtHeight * 2 / 3,
                                mSmallTextPaint);
                    }
                    if (mSubTitle != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mSubTitle, 0, mSubTitle.length());
                        canvas.drawText(mSubTitle,
                                mXCenter - mTxtWidth / 2,
                                (float) (mYCenter + (mTxtHeight * 1.5)),
                                mSmallTextPaint);
                    }
                    if (mPurposeCount != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mPurposeCount, 0, mPurposeCount.length());
                        canvas.drawText(mPurposeCount,
                                mXCenter - mTxtWidth / 2,
                                (float) (mYCenter + (mTxtHeight * 2.23)),
                                mSmallTextPaint);
                    }
                    // The edit-goal bitmap is centred horizontally with its top at 1.58 times the
                    // centre y: a centre y of 300 gives 474.
                    final int ring_edit_goal_width = PremierMainFragment.getRing_edit_goal_bmp().getWidth();
                    int ring_edit_goal_height = PremierMainFragment.getRing_edit_goal_bmp().getHeight();
                    canvas.drawBitmap(PremierMainFragment.getRing_edit_goal_bmp(),
                            mXCenter - ring_edit_goal_width / 2,
                            (float) (mYCenter * 1.58),
                            PremierMainFragment.getRingBmpPaint());

                }else if (selectMode == 2 || selectMode == 3){
                    // Modes 2 and 3 place text relative to the ring bitmap's top edge (pivot_y)
                    // plus fractions of its height, using integer division. With pivot_y 50, a
                    // ring height of 300 and a text height of 40, the baselines fall at 136.7,
                    // 180, 220 and 290.
                    if (mModeTitle != null) {
                        mTxtWidth = mMiddleTextPaint.measureText(mModeTitle, 0, mModeTitle.length());
                        canvas.drawText(mModeTitle,
                                mXCenter - mTxtWidth / 2,
                                main_item_selected_pivot_y+(ring_bmp_height/3)-(mTxtHeight/3),
                                mMiddleTextPaint);
                    }
                    if (mModeData != null) {
                        mTxtWidth = mLargeTextPaint.measureText(mModeData, 0, mModeData.length());
                        canvas.drawText(mModeData,
                                mXCenter - mTxtWidth / 2,
                                main_item_selected_pivot_y+(ring_bmp_height/2)-(mTxtHeight/2),
                                mLargeTextPaint);
                    }
                    if (mModeState != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mModeState, 0, mModeState.length());
                        canvas.drawText(mModeState,
                                mXCenter - mTxtWidth / 2,
                                main_item_selected_pivot_y+(ring_bmp_height/2)+(mTxtHeight/2),
                                mSmallTextPaint);
                    }
                    if (mModeAction != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mModeAction, 0, mModeAction.length());
                        canvas.drawText(mModeAction,
                                mXCenter - mTxtWidth / 2,
                                main_item_selected_pivot_y+(ring_bmp_height*2/3)+mTxtHeight,
                                mSmallTextPaint);

                    }
                }else if(selectMode == 4){
                    // Matches the layout of modes 2 and 3, except that the action line sits at 3/5
                    // of the ring height instead of 2/3. With the same numbers it lands at 270,
                    // leaving room for the action bitmap below.
                    if (mModeTitle != null) {
                        mTxtWidth = mMiddleTextPaint.measureText(mModeTitle, 0, mModeTitle.length());
                        canvas.drawText(mModeTitle,
                                mXCenter - mTxtWidth / 2,
                                main_item_selected_pivot_y+(ring_bmp_height/3)-(mTxtHeight/3),
                                mMiddleTextPaint);
                    }
                    if (mModeData != null) {
                        mTxtWidth = mLargeTextPaint.measureText(mModeData, 0, mModeData.length());
                        canvas.drawText(mModeData,
                                mXCenter - mTxtWidth / 2,
                                main_item_selected_pivot_y+(ring_bmp_height/2)-(mTxtHeight/2),
                                mLargeTextPaint);
                    }
                    if (mModeState != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mModeState, 0, mModeState.length());
                        canvas.drawText(mModeState,
                                mXCenter - mTxtWidth / 2,
                                main_item_selected_pivot_y+(ring_bmp_height/2)+(mTxtHeight/2),
                                mSmallTextPaint);
                    }
                    if (mModeAction != null) {
                            mTxtWidth = mSmallTextPaint.measureText(mModeAction, 0, mModeAction.length());
                            canvas.drawText(mModeAction,
                                    mXCenter - mTxtWidth / 2,
                                    main_item_selected_pivot_y+(ring_bmp_height*3/5)+mTxtHeight,
                                    mSmallTextPaint);
                    }
                    // The sleep flag picks one of two action bitmaps, centred horizontally with
                    // its top at mYCenter * 3 / 2 in integer arithmetic: a centre y of 301 gives
                    // 451.
                    if(mModeIsSleep){
                        int ring_sleep_action_sleeping_width = PremierMainFragment.getRing_sleep_action_sleeping_bmp().getWidth();
                        canvas.drawBitmap(PremierMainFragment.getRing_sleep_action_sleeping_bmp(),
                                mXCenter - ring_sleep_action_sleeping_width / 2,
                                mYCenter * 3 / 2,
                                PremierMainFragment.getRingBmpPaint());
                    }else{
                        int ring_sleep_action_width = PremierMainFragment.getRing_sleep_action_bmp().getWidth();
                        canvas.drawBitmap(PremierMainFragment.getRing_sleep_action_bmp(),
                                mXCenter - ring_sleep_action_width / 2,
                                mYCenter * 3 / 2,
                                PremierMainFragment.getRingBmpPaint());

                    }

                }

            }
        }

        /**
         * Stores progress and the mode 1 strings, then requests a redraw; the progress value also
         * drives the arc in modes 2 to 4.
         */
        public void setProgress(int progress, String title, String count, String caloriesTitle, String calories, String subTitle, String purposeCount){

        this.mProgress=progress;
        this.mCount=count;
        this.mTitle=title;
        this.mCalories=calories;
        this.mCaloriesTitle=caloriesTitle;
        this.mSubTitle=subTitle;
        this.mPurposeCount=purposeCount;



        // postInvalidate can be called off the UI thread; the redraw runs later on the UI thread.
        postInvalidate();

    }


}
