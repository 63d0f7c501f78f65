/*
 * Draws simple shapes and a battery gauge into one offscreen bitmap, which the view copies to the
 * screen when it is drawn. The constructor sizes that bitmap, sets up a fill paint and a black
 * text paint, and prescales the battery image. Each draw method paints onto the shared canvas and
 * returns the same bitmap, and nothing clears it, so successive calls stack on top of each other.
 */
package com.evvivo.ibraceletplus.rungps.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;

// 设置手机电池的元素
public class DrawCG extends View {
    private Paint mTextPaint;
    private Matrix matrix;
    private Bitmap bmp;
    private int mXCenter;
    private int mYCenter;
    private Bitmap mBitmap;
    private Bitmap dstbmp;
    private Canvas canv;
    private int mWidth;
    private Paint paint = new Paint();
    public DrawCG(Context context, int width, int height) {
        super(context);
        paint.setColor(this.getResources().getColor(R.color.battery_full_color));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canv = new Canvas(mBitmap);
        mXCenter=width/2;
        mYCenter=height/2;
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setARGB(255, 0, 0, 0);
        // The text size is half the view height, so the label fills about half the bitmap
        // vertically.
        mTextPaint.setTextSize(mYCenter);
        bmp = BitmapFactory.decodeResource(getResources(),R.drawable.battery);
        // The battery image is scaled to 58 by 40 pixels, whatever its source size.
        float newWid = 58;
        float newHei = 40;
        int imgWid = bmp.getWidth();
        int imgHei = bmp.getHeight();
        float scaleWidth = newWid/imgWid;
        float scaleHeight = newHei/imgHei;
        matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        dstbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }
    public Bitmap drawLine(){
        canv.drawLine(200, 50, 600, 50, paint);
        return mBitmap;
    }
    public Bitmap drawTriangle(){

        Path path = new Path();
        //以该路径的起点坐标为(300,600)
        path.moveTo(300, 600);
        //确定该路径的一个顶点
        path.lineTo(600, 200);
        //确定该路径的另一个顶点
        path.lineTo(900, 600);
        //确定路径的结束点坐标，坐标也是(300,600)
        path.lineTo(300, 600);
        //绘制该路径
        canv.drawPath(path, paint);
        return mBitmap;
    }

    /**
     * Draws the battery, then a fill bar from x=6 to 6+39*rdm: for rdm 0.5 the right edge is
     * (int)19.5+6 = 25 and the label reads 50%.
     */
    public Bitmap drawRect(double rdm) {//参数是一个缩放系数
        canv.drawBitmap(dstbmp, 0, 0, paint);
        canv.drawRect(new Rect(6,8,(int) (39*rdm)+6,30),paint);
        int p=(int) (rdm*100);
        String f = p+"%";
        float textWidth = mTextPaint.measureText(f,0,f.length());
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // The text height runs from the font's ascent to its descent, and a baseline a quarter of
        // that below centre puts the label roughly in the middle.
        int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        // 文字水平居中，垂直方向下移四分之一字高
        canv.drawText(f, mXCenter-textWidth/2, mYCenter+textHeight/4, mTextPaint);
        return mBitmap;
    }

}
