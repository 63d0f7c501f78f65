/*
 * A two-state slide switch drawn from bitmaps that the user drags or taps, reporting the resulting
 * state through OnChangedListener. onTouch updates nowX, onSlip and nowStatus and then
 * invalidates. onDraw reads them to pick the background and place the knob: it follows the finger
 * while sliding and rests at an edge otherwise. setChecked sets the state from code without
 * calling the listener.
 */
package com.lanratra.wheel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

/**
 * 自定义设置界面上的开关按钮，继承View,OnTouchListener 重写了
 * OnTouchListener的onTouch方法,自定义了对外方法setOnChangedListener(设置监听事件)。
 * setChecked(设置当前开关状态)，
 *
 */
public class WiperSwitch extends View implements View.OnTouchListener{

    private Bitmap bg_on;//on背景
    private Bitmap bg_off;//off背景
    private Bitmap slipper_btn;//开关按钮

    private Bitmap slipper_btn_off;//开关按钮


    /** 左边缘位置 */
    private int leftAndright = 3;
    /**
     * Horizontal touch position in view pixels; onDraw compares it with half the background width
     * to choose the background.
     */
    private float nowX = 0;
    private boolean onSlip = false;
    private float downX = 0;
    /** 当前状态 */
    private boolean nowStatus = false;
    // 创建一个OnChangedListener对象
    private OnChangedListener listener;

    public WiperSwitch(Context context) {
        super(context);
        init();
    }

    public WiperSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){
        bg_on = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.wiperswitch_bg);
        bg_off = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.wiperswitch_bg);
        slipper_btn = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.white_btn);
        slipper_btn_off = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.white_btn_off);
        setOnTouchListener(this);

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        float x = 0;

        if (null == bg_on){
            return;
        }

        if (nowX < (bg_on.getWidth() / 2)) {
            canvas.drawBitmap(bg_off, matrix, paint);//画出关闭时的背景
        } else {
            canvas.drawBitmap(bg_on, matrix, paint);//画出打开时的背景
        }
        if (onSlip) {//是否是在滑动状态,
            // While sliding, the knob is centred on the finger: with a 100 px background and 40 px
            // knob, nowX 80 gives x 60.
            if (nowX >= bg_on.getWidth())
                x = bg_on.getWidth() - slipper_btn.getWidth() / 2;// 减去小球1/2的宽度
            else
                x = nowX - slipper_btn.getWidth() / 2;
        } else {
            if (nowStatus) {//根据当前的状态设置滑块的x坐标
                // At rest with the same sizes, on puts the knob at 100 - 40 - 3 = 57 and off puts
                // it at 3.
                x = bg_on.getWidth() - slipper_btn.getWidth() - leftAndright;
            } else {
                x = 0 + leftAndright;
            }
        }
        // 对滑块滑动进行异常处理，滑块的x坐标应在0到(背景宽度-滑块宽度)之间
        if (x < 0){
            x = 0;
        } else if (x > bg_on.getWidth() - slipper_btn.getWidth()){
            x = bg_on.getWidth() - slipper_btn.getWidth();
        }

        // 画出滑块
        canvas.drawBitmap(
                x > (bg_off.getWidth() / 2) ? slipper_btn : slipper_btn_off,
                x, (bg_on.getHeight() - slipper_btn.getHeight()) / 2, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {//滑动事件监听

        // 设置此控件不接受父控件的触屏事件和拦截
        getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                nowX = event.getX();
                break;
            case MotionEvent.ACTION_DOWN:
                // A press outside the background bitmap returns false, reporting the event
                // unhandled and leaving the state unchanged.
                if (event.getX() > bg_off.getWidth()
                        || event.getY() > bg_off.getHeight())
                    return false;
                onSlip = true;
                downX = event.getX();
                nowX = downX;
                break;
            case MotionEvent.ACTION_UP:

                onSlip = false;
                // The new state depends only on where the finger is released relative to the
                // midpoint, not on drag distance, and the listener fires on every release even if
                // the state is unchanged.
                if (event.getX() >= (bg_on.getWidth() / 2)) {
                    nowStatus = true;
                    nowX = bg_on.getWidth() - slipper_btn.getWidth();
                } else {
                    nowStatus = false;
                    nowX = 0;
                }

                // 点击开关时,onChangeListener在这里被调用
                if (listener != null){
                    listener.OnChanged(this, nowStatus);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    public void setOnChangedListener(OnChangedListener listener){
        this.listener = listener;
    }

    public void setChecked(boolean checked){
        if (checked) {
            // At rest only nowStatus decides the knob position; nowX here selects the matching
            // background.
            nowX = bg_off.getWidth();
        } else {
            nowX = 0;
        }
        nowStatus = checked;
        invalidate();
    }

    public interface OnChangedListener{
        void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
    }


}
