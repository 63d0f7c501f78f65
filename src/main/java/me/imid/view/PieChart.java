/*
 * Draws a ring of up to five colored arcs, each as long as its value's share of the total passed
 * to setData. setData turns the five counts into fractions in datas, sets isExist and starts a
 * one-second animation. While it runs, the animation writes animationProgress and requests
 * redraws. onDraw reads both to draw each arc, scaled by the progress, right after the previous
 * one. When the total is not positive, only a full white ring is drawn.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.evvivo.ibraceletplus.rungps.R;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends View {
    private Paint paintLimit;//极限
    private Paint paintAnaeroBicendurance;//无氧
    private Paint paintAeroBicendurance;//有氧
    private Paint paintFatBurning;//燃脂
    private Paint paintWarmup;//热身
    private Paint paintText;
    private int limit = 20;//极限
    private int AnaeroBicendurance = 20;//无氧
    private int AeroBicendurance = 20;//有氧
    private int FatBurning = 20;//燃脂
    private int Warmup = 20;//热身

    private float padding = 40f;
    private boolean isExist = false;//是否有数据
    private SleepAnimation ani;
    /**
     * Filled only by setData, in type order 1 to 5; empty until the first call or when the total
     * is not positive.
     */
    private List<pieItem> datas = new ArrayList<pieItem>();
    /**
     * One ring segment: type picks the paint in onDraw, rate is its fraction of the total, between
     * 0 and 1 for non-negative inputs.
     */
    private class pieItem {
        int type;
        float rate;

        private pieItem(int type, float rate) {
            this.type = type;
            this.rate = rate;
        }
    }

    /**
     * Fraction of each arc drawn, from 0 to 1; starts at 1 so the chart draws whole when no
     * animation is running.
     */
    private float animationProgress = 1f;

    public PieChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // One reusable 1000 ms animation, restarted by every setData call.
        ani = new SleepAnimation();
        ani.setDuration(1000);

        paintLimit = new Paint();
        // Each zone paint strokes a 30 px outline instead of filling, so the chart is a ring
        // rather than a filled pie.
        paintLimit.setStrokeWidth(30);
        paintLimit.setAntiAlias(true);
        paintLimit.setColor(getResources().getColor(R.color.history_sport_Limit));
        paintLimit.setStyle(Paint.Style.STROKE);

        paintAnaeroBicendurance = new Paint();
        paintAnaeroBicendurance.setStrokeWidth(30);
        paintAnaeroBicendurance.setAntiAlias(true);
        paintAnaeroBicendurance.setColor(getResources().getColor(R.color.history_sport_AnaeroBicendurance));
        paintAnaeroBicendurance.setStyle(Paint.Style.STROKE);

        paintAeroBicendurance = new Paint();
        paintAeroBicendurance.setStrokeWidth(30);
        paintAeroBicendurance.setAntiAlias(true);
        paintAeroBicendurance.setColor(getResources().getColor(R.color.history_sport_AeroBicendurance));
        paintAeroBicendurance.setStyle(Paint.Style.STROKE);

        paintFatBurning = new Paint();
        paintFatBurning.setStrokeWidth(30);
        paintFatBurning.setAntiAlias(true);
        paintFatBurning.setColor(getResources().getColor(R.color.history_sport_FatBurning));
        paintFatBurning.setStyle(Paint.Style.STROKE);

        paintWarmup = new Paint();
        paintWarmup.setStrokeWidth(30);
        paintWarmup.setAntiAlias(true);
        paintWarmup.setColor(getResources().getColor(R.color.history_sport_Warmup));
        paintWarmup.setStyle(Paint.Style.STROKE);

        // White stroke for the 1-degree separator at each segment start and for the empty ring.
        paintText = new Paint();
        paintText.setStrokeWidth(30);
        paintText.setAntiAlias(true);
        paintText.setColor(getResources().getColor(R.color.white));
        paintText.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The ring fits the smaller side at the top-left corner; the 40 px padding keeps the 30 px
        // stroke, centered on the oval, inside the view.
        int diameter = width > height ? height : width;
        RectF oval = new RectF(padding, padding, diameter - padding, diameter - padding);
        // Degrees run clockwise from 3 o'clock, so 240 starts the first segment at the upper left.
        int start = 240;//起始角度
        for (int i = 0; i < datas.size(); i++) {
            Float rate = datas.get(i).rate;
            // Zero shares get neither an arc nor a separator, so they leave no visible gap.
            if (rate == 0) continue;//过滤为0的值
            float sweep;
            int type = datas.get(i).type;
            switch (type) {
                case 1://极限
                    sweep = calAngle(rate);
                    // Only the drawn length is scaled by animationProgress; start still advances
                    // by the full sweep, so all segments grow at once from fixed starts. Example:
                    // rates 0.3 then 0.1 give sweeps 108 and 36, so segments start at 240, 348 and
                    // 384.
                    canvas.drawArc(oval, start, sweep* animationProgress, false, paintLimit);
                    canvas.drawArc(oval, start, 1, false, paintText);
                    // The compound int += float assignment casts back to int, so the next start is
                    // truncated to a whole degree.
                    start += sweep;
                    break;
                case 2://无氧
                    sweep = calAngle(rate);
                    canvas.drawArc(oval, start, sweep* animationProgress, false, paintAnaeroBicendurance);
                    canvas.drawArc(oval, start, 1, false, paintText);
                    start += sweep;
                    break;
                case 3://有氧
                    sweep = calAngle(rate);
                    canvas.drawArc(oval, start, sweep* animationProgress, false, paintAeroBicendurance);
                    canvas.drawArc(oval, start, 1, false, paintText);
                    start += sweep;
                    break;
                case 4://燃脂
                    sweep = calAngle(rate);
                    canvas.drawArc(oval, start, sweep* animationProgress, false, paintFatBurning);
                    canvas.drawArc(oval, start, 1, false, paintText);
                    start += sweep;
                    break;
                case 5://热身
                    sweep = calAngle(rate);
                    canvas.drawArc(oval, start, sweep* animationProgress, false, paintWarmup);
                    canvas.drawArc(oval, start, 1, false, paintText);
                    start += sweep;
                    break;
                // Types outside 1 to 5 are skipped without moving start.
                default:
                    break;
            }
        }
        // With no data start is still 240, so this draws one full white ring.
        if (!isExist) {//没有数据时画整圈
            canvas.drawArc(oval, start, 360, false, paintText);
        }
    }

    /**
     * Converts a fraction to degrees, e.g. 0.25 gives 90.
     */
    private float calAngle(Float rate) {
        return 360f * rate;
    }

    public void setData(int limit, int as, int s, int e, int wakeLongTime) {
        this.limit = limit;
        this.AnaeroBicendurance = as;
        this.AeroBicendurance = s;
        this.FatBurning = e;
        this.Warmup = wakeLongTime;
        datas.clear();
        // The sum is a Float so each division yields a fractional rate. Example: 30, 10, 20, 20,
        // 20 give total 100 and rates 0.3, 0.1, 0.2, 0.2, 0.2.
        Float total =Float.valueOf (limit+as+s+e+wakeLongTime);

        // A zero total would divide by zero, so datas stays empty and isExist is false.
        if (total>0){
            datas.add(new pieItem(1, (Float.valueOf(limit)) / total));
            datas.add(new pieItem(2, (Float.valueOf(as)) / total));
            datas.add(new pieItem(3, (Float.valueOf(s)) / total));
            datas.add(new pieItem(4,  (Float.valueOf(e)) / (float) total));
            datas.add(new pieItem(5,  (Float.valueOf(wakeLongTime)) / (float) total));
            isExist = true;
        }else {
            isExist = false;
        }
        // Replays the growth animation for the new data over one second.
        startAnimation(ani);
    }

    public static int DipToPixels(Context context, int dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 is
        // 4.5, plus 0.5 gives 5.
        return (int) (dipValue * scale + 0.5f);
    }

    private class SleepAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Clamps to exactly 1 at the end so the last frame draws complete arcs.
            if (interpolatedTime < 1.0f) {
                animationProgress = interpolatedTime;
            } else {
                animationProgress = 1f;
            }

            // Queues onDraw, which reads the updated animationProgress.
            postInvalidate();
        }
    }
}
