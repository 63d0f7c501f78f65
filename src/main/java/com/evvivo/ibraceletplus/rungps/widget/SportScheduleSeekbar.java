/*
 * Draws a four-level horizontal slider with a grey track, one coloured quarter band and a runner
 * bitmap as the thumb, and lets the user drag that thumb to set a 0 to 100 progress. Paints and
 * bitmaps are built once in the constructor. Bar geometry is worked out lazily on the first onDraw
 * from the view size. onTouchEvent only starts a drag if the press lands on the thumb's horizontal
 * span. While dragging it recomputes mProgress, reports it to the registered listener and asks for
 * a redraw. setProgress stores a value for the next draw.
 */
package com.evvivo.ibraceletplus.rungps.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

public class SportScheduleSeekbar extends View {
    private Paint mBgPaint, mStateWeakPaint, mStateMiddlePaint, mStateHardPaint, mStateHellPaint, mTextPaintSmall, mRingBmpPaint;
    private Bitmap running_easy_bmp, running_hard_bmp, running_hardest_bmp, running_normal_bmp;
    private int mBarWidth, mLeftPadding, mTopPadding, mRoundRadius, mCircleColor, mButtonHeight, mButtonWidth, mXCenter, mYCenter;
    private int mProgress;
    private float mLastMotionX;
    private int mTouchState;
    private int mLastProgress;
    private RectF bgRect, bgLeftRect,bgRightRect;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * Set on the first onDraw so the layout rectangles are computed once, from the view size at
     * that moment; later size changes do not recompute them.
     */
    private Boolean bInitView = false;
    IProgressChanged iProgressChanged = null;
    public interface IProgressChanged {
        public void onProgressChanged(int value);
    }

    public SportScheduleSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    public void setOnProgressChangedListener(IProgressChanged iProgressChanged) {
        this.iProgressChanged = iProgressChanged;
    }

    /**
     * Builds one fill paint per difficulty level from color resources and decodes the four runner
     * bitmaps, which onDraw picks from by progress quarter.
     */
    private void initVariable() {
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(getResources().getColor(R.color.grey));
        mBgPaint.setStyle(Paint.Style.FILL);

        mStateWeakPaint = new Paint();
        mStateWeakPaint.setAntiAlias(true);
        mStateWeakPaint.setColor(getResources().getColor(R.color.sport_schedule_seekbar_easy));
        mStateWeakPaint.setStyle(Paint.Style.FILL);

        mStateMiddlePaint = new Paint();
        mStateMiddlePaint.setAntiAlias(true);
        mStateMiddlePaint.setColor(getResources().getColor(R.color.sport_schedule_seekbar_middle));
        mStateMiddlePaint.setStyle(Paint.Style.FILL);

        mStateHardPaint = new Paint();
        mStateHardPaint.setAntiAlias(true);
        mStateHardPaint.setColor(getResources().getColor(R.color.sport_schedule_seekbar_hard));
        mStateHardPaint.setStyle(Paint.Style.FILL);

        mStateHellPaint = new Paint();
        mStateHellPaint.setAntiAlias(true);
        mStateHellPaint.setColor(getResources().getColor(R.color.sport_schedule_seekbar_hell));
        mStateHellPaint.setStyle(Paint.Style.FILL);

        mTextPaintSmall = new Paint();
        mTextPaintSmall.setAntiAlias(true);
        mTextPaintSmall.setStyle(Paint.Style.FILL);
        mTextPaintSmall.setARGB(255, 150, 150, 150);
        mTextPaintSmall.setTextSize(10.0F);

        running_easy_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_easy);
        running_normal_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_normal);
        running_hard_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_hard);
        running_hardest_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_hardest);

        mRingBmpPaint = new Paint();
        mRingBmpPaint.setAntiAlias(true);
        mRingBmpPaint.setStyle(Paint.Style.FILL);

        // Fixed pixel insets of the track from the view edges, not the View's own padding.
        mLeftPadding = 40;
        mTopPadding = 40;
        bgRect = new RectF();
        bgLeftRect = new RectF();
        bgRightRect = new RectF();
        mRoundRadius = 5;

        mProgress = 0;
        mLastMotionX = -1;
        mTouchState = TOUCH_STATE_REST;

    }

    /**
     * 这里可以获取自定义属性
     *
     * @param context
     * @param attrs
     */
    private void initAttrs(Context context, AttributeSet attrs) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!bInitView){
            bInitView = true;

            // With a 600 px wide view this gives mBarWidth 600-80=520, so each quarter of progress
            // spans 130 px.
            mBarWidth = getWidth() - 2 * mLeftPadding;
            mXCenter = getWidth() / 2;
            mYCenter = getHeight() / 2;

            mButtonHeight = running_easy_bmp.getHeight();
            mButtonWidth =  running_easy_bmp.getWidth();

            // bgRect is the full grey track; bgLeftRect and bgRightRect are small rounded caps so
            // the coloured band gets round ends at the far left and far right.
            bgRect.left = mLeftPadding;
            bgRect.top = mTopPadding;
            bgRect.right = getWidth() - mLeftPadding;
            bgRect.bottom = getHeight() - mTopPadding;

            bgLeftRect.left = mLeftPadding;
            bgLeftRect.top = mTopPadding;
            bgLeftRect.right = mLeftPadding + mLeftPadding * 2;
            bgLeftRect.bottom = getHeight() - mTopPadding;

            bgRightRect.left = getWidth() - mLeftPadding - mRoundRadius*2;
            bgRightRect.top = mTopPadding;
            bgRightRect.right = getWidth() - mLeftPadding;
            bgRightRect.bottom = getHeight() - mTopPadding;
        }


        canvas.drawRoundRect(bgRect, mRoundRadius,mRoundRadius, mBgPaint);

        // Only the band for the current quarter is drawn, in that level's colour. For example,
        // with width 600 and progress 30 the middle band runs from 40+130=170 to 600-260-40=300.
        if (mProgress < 25) {
            //easy
            canvas.drawRoundRect(bgLeftRect, mRoundRadius,mRoundRadius, mStateWeakPaint);
            canvas.drawRect(mLeftPadding + mRoundRadius, mTopPadding, getWidth() - mBarWidth * 3 / 4 - mLeftPadding, getHeight() - mTopPadding, mStateWeakPaint);
            // The thumb's left edge sits at mBarWidth*progress/100 using integer division, so at
            // progress 50 with mBarWidth 520 it is drawn at x=260.
            canvas.drawBitmap(running_easy_bmp, mBarWidth * mProgress / 100, mYCenter - mButtonHeight / 2, mRingBmpPaint);

        } else if (mProgress < 50) {
            //middle
            canvas.drawRect(mLeftPadding + mBarWidth * 1 / 4, mTopPadding, getWidth() - mBarWidth * 2 / 4 - mLeftPadding, getHeight() - mTopPadding, mStateMiddlePaint);
            canvas.drawBitmap(running_normal_bmp, mBarWidth * mProgress / 100, mYCenter - mButtonHeight / 2, mRingBmpPaint);

        } else if (mProgress < 75) {
            //hard
            canvas.drawRect(mLeftPadding + mBarWidth * 2 / 4, mTopPadding, getWidth() - mBarWidth * 1 / 4 - mLeftPadding, getHeight() - mTopPadding, mStateHardPaint);
            canvas.drawBitmap(running_hard_bmp, mBarWidth * mProgress / 100, mYCenter - mButtonHeight / 2, mRingBmpPaint);

        } else {
            //hell
            canvas.drawRect(mLeftPadding + mBarWidth * 3 / 4, mTopPadding, getWidth() - mBarWidth * 0 / 4 - mLeftPadding - mRoundRadius, getHeight() - mTopPadding, mStateHellPaint);
            canvas.drawRoundRect(bgRightRect, mRoundRadius,mRoundRadius, mStateHellPaint);
            canvas.drawBitmap(running_hardest_bmp, mBarWidth * mProgress / 100, mYCenter - mButtonHeight / 2, mRingBmpPaint);
        }
    }



    // onTouch 事件处理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is compared unmasked, so only the plain single-pointer actions below match.
        final int action = event.getAction();
        final float x = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Thumb centre used for the hit test. With mBarWidth 520, progress 50 and a 60 px
                // wide bitmap, icontrolX is 300 and only presses strictly between 270 and 330
                // start a drag.
                int icontrolX = mBarWidth * mProgress / 100 + mLeftPadding;
                if (x > (icontrolX - mButtonWidth / 2) && x < (icontrolX + mButtonWidth / 2)) {
                    mLastMotionX = x;
                    mLastProgress = mProgress;
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    // Progress is the value at press time plus the drag distance as a share of the
                    // bar: from 50, a 104 px drag adds 104*100/520=20, giving 70; the int cast
                    // truncates toward zero.
                    mProgress = mLastProgress + (int)((x - mLastMotionX)*100/mBarWidth);
                    if (mProgress > 100)
                        mProgress = 100;
                    else if (mProgress < 0)
                        mProgress = 0;
                    // The listener is called on every move while dragging, after clamping to
                    // 0..100.
                    iProgressChanged.onProgressChanged(mProgress);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ending or cancelling the gesture stops the drag; the next press must hit the
                // thumb again.
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        // Always returns true so the view keeps receiving the move and up events after
        // ACTION_DOWN.
        return true;
    }

    /**
     * Stores the value only; it is neither clamped nor followed by invalidate here, so the new
     * level shows at the next draw.
     */
    public void setProgress(int progress){
        mProgress = progress;
    }
}
