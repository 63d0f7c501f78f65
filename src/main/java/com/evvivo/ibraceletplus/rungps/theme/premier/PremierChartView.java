/*
 * Draws a one-row daily chart in a custom View: a horizontal center line, time labels, alternating
 * background bands and ring markers along it, then a pair of bars for steps and calories in each
 * column above it. The constructor builds every Paint once and converts the ChartEntity's dip
 * sizes to pixels. onDraw runs drawAxis before drawChart, so the bars paint over the upper bands.
 * Both draw methods compute the same column width from the canvas width, startX and wSize, so
 * labels, bands and bars share one x grid.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SleepHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryItem;
import com.evvivo.ibraceletplus.rungps.widget.ChartEntity;
import com.evvivo.ibraceletplus.rungps.widget.DeviceInfo;

public class PremierChartView extends View {
    /**
     * paint and paint2 carry the light and dark band colours; paint also draws the center line and
     * every label and caption.
     */
    private Paint paint, xLinePaint, xPointPaint, chartRunningStepsPaint, chartRunningCaloriesPaint, chartSleepDeepPaint, chartSleepLightPaint, chartSleepAwakePaint,
            mPointPaint, xPointInnerPaint, textRunningStepsPaint, textRunningCaloriesPaint, paint2;

    private ChartEntity entity;

    private int totalHeight;// 画布高度 图表高度和位置会根据总高度做调整

    private int lineHeight; // 实际显示高度 计算好后的值

    private int startX, zPadding, zWith;// 左侧偏移量

    private int zHeight;// x轴和y轴间隔

    private int wSize, hSize;// x 轴条目数， y 轴条目数

    public PremierChartView(Context context, ChartEntity entity) {
        super(context);
        this.paint = new Paint();
        paint.setAntiAlias(true);
        // Text sizes are 14 dip converted to pixels, so labels scale with screen density.
        paint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_bg_light));
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        this.paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_bg_dark));
        paint2.setStrokeWidth(2f);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        this.xLinePaint = new Paint();
        xLinePaint.setAntiAlias(true);
        xLinePaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_goal_line));
        xLinePaint.setStrokeWidth(2f);
        xLinePaint.setStyle(Paint.Style.FILL);

        this.xPointPaint = new Paint();
        xPointPaint.setAntiAlias(true);
        xPointPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_point_green));
        xPointPaint.setStyle(Paint.Style.FILL);

        this.xPointInnerPaint = new Paint();
        xPointInnerPaint.setAntiAlias(true);
        xPointInnerPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_point_white));
        xPointInnerPaint.setStyle(Paint.Style.FILL);

        this.textRunningStepsPaint = new Paint();
        textRunningStepsPaint.setAntiAlias(true);
        textRunningStepsPaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_running_activity));
        textRunningStepsPaint.setStrokeWidth(2f);
        textRunningStepsPaint.setStyle(Paint.Style.FILL);
        textRunningStepsPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        this.chartRunningStepsPaint = new Paint();
        chartRunningStepsPaint.setAntiAlias(true);
        chartRunningStepsPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_activity));
        chartRunningStepsPaint.setStyle(Paint.Style.FILL);

        this.textRunningCaloriesPaint = new Paint();
        textRunningCaloriesPaint.setAntiAlias(true);
        textRunningCaloriesPaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_running_calorie));
        textRunningCaloriesPaint.setStrokeWidth(2f);
        textRunningCaloriesPaint.setStyle(Paint.Style.FILL);
        textRunningCaloriesPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        this.chartRunningCaloriesPaint = new Paint();
        chartRunningCaloriesPaint.setAntiAlias(true);
        chartRunningCaloriesPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_calorie));
        chartRunningCaloriesPaint.setStyle(Paint.Style.FILL);

        this.chartSleepDeepPaint = new Paint();
        chartSleepDeepPaint.setAntiAlias(true);
        chartSleepDeepPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_deep));
        chartSleepDeepPaint.setStyle(Paint.Style.FILL);

        this.chartSleepLightPaint = new Paint();
        chartSleepLightPaint.setAntiAlias(true);
        chartSleepLightPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_light));
        chartSleepLightPaint.setStyle(Paint.Style.FILL);

        this.chartSleepAwakePaint = new Paint();
        chartSleepAwakePaint.setAntiAlias(true);
        chartSleepAwakePaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_awake));
        chartSleepAwakePaint.setStyle(Paint.Style.FILL);

        this.mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setColor(context.getResources().getColor(R.color.sport_chart_line_gz));
        mPointPaint.setStyle(Paint.Style.FILL);
        this.entity = entity;
        // Layout sizes are read from the entity once and converted to pixels here; later changes
        // to the entity's fields or lists do not reach these values or wSize and hSize.
        zWith = DeviceInfo.DipToPixels(getContext(), entity.row_weight);
        zPadding = DeviceInfo.DipToPixels(getContext(), entity.padding_weight);
        startX = DeviceInfo.DipToPixels(getContext(), entity.startX);
        zHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
        // totalHeight uses the same row_height as zHeight, so the view is exactly one row tall and
        // its center line sits at half of that.
        totalHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
        // Computed in dip before conversion as (hList size - 1) rows plus one row_weight; for
        // example, 5 entries, row_height 40 and row_weight 20 give 4 * 40 + 20 = 180 dip.
        lineHeight = DeviceInfo.DipToPixels(getContext(), entity.hList.size() * entity.row_height - entity.row_height + entity.row_weight);
        // Sizes stay 0 for a missing or empty list; the draw loops then run zero times and the gap
        // count is clamped to 1.
        wSize = 0;
        hSize = 0;
        if (entity != null && entity.wList != null && entity.wList.size() > 0) {
            wSize = entity.wList.size();
        }
        if (entity != null && entity.hList != null && entity.hList.size() > 0) {
            hSize = entity.hList.size();
        }
    }

    /**
     * Sums each character's advance rounded up to a whole pixel, so the result can exceed the true
     * width by up to one pixel per character; for example, advances 7.2 and 6.1 give 8 + 7 = 15. A
     * null or empty string gives 0.
     */
    public static int getTextWidth(Paint paint, String str) {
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

    /**
     * 画坐标轴
     */
    public void drawAxis(Canvas canvas) {
        // Column width in whole pixels: the drawable span (width minus startX on each side) split
        // into wSize - 1 gaps, so the first and last columns sit on the two margins. With a 1080
        // px canvas and startX 60, 11 entries give (1080 - 120) / 10 = 96. Integer division drops
        // the remainder, and the gap count is never taken below 1.
        int w = (canvas.getWidth() - startX * 2) / Math.max(wSize - 1, 1); // 左右各留 startX 的间距
        // 画中线
        int center = totalHeight / 2;
        canvas.drawLine(startX, totalHeight / 2, canvas.getWidth() - startX, totalHeight / 2, paint);

        Rect bounds = new Rect();
        // The bounds of "a" give the label height, and center + textHeight / 2 then sets a
        // baseline that roughly centers lowercase text on the line.
        paint.getTextBounds("a", 0, 1, bounds);
        int textHeight = bounds.height();

        // The loop runs over wSize columns but reads labels from hList by the same index, so hList
        // must hold at least wSize entries.
        if (entity != null && entity.wList.size() > 0) {
            // 填充背景
            for (int k = 0; k < wSize; k++) {
                int left = startX + k * w;
                // 画横坐标时间
                if (entity != null && entity.hList != null) {
                    // Each hList entry is comma-separated, and only its first field is drawn.
                    String h[] = entity.hList.get(k).split(",");
                    // Labels appear on every scale-th column; with scale 3 that is columns 0, 3, 6
                    // and so on. A scale of 0 throws ArithmeticException.
                    if (k % entity.scale == 0) {
                        // The column 0 label ends one "a" width before startX, inside the left
                        // margin; the other labels start one "a" width right of their tick.
                        if (k == 0) {
                            // 第一个时间画在起点左侧
                            canvas.drawText(h[0], startX - getTextWidth(paint, h[0]) - getTextWidth(paint, "a"), center + textHeight / 2, paint);
                        } else {
                            // 其余时间画在刻度右侧
                            canvas.drawText(h[0], getTextWidth(paint, "a") + left, center + textHeight / 2, paint);
                        }
                    }

                    // Bands and markers appear on every scale2-th column. Each band is only one
                    // column wide, so a scale2 above 1 leaves unfilled gaps between bands.
                    if (k % entity.scale2 == 0) {
                        // 奇偶区分
                        RectF rectf = new RectF();
                        RectF rectf2 = new RectF();
                        rectf.left = left;
                        rectf.top = 0;
                        rectf.right = rectf.left + w;
                        // The upper band stops zPadding above the center line and the lower one
                        // starts zPadding below it, leaving a 2 * zPadding strip around the line.
                        rectf.bottom = rectf.top + center - zPadding;
                        rectf2.left = left;
                        rectf2.top = center + zPadding;
                        rectf2.right = rectf2.left + w;
                        // center + center equals totalHeight when totalHeight is even and is one
                        // pixel short when it is odd.
                        rectf2.bottom = center + center;
                        // The last column gets no band, because its band would run one column past
                        // the right margin at width - startX.
                        if (k < wSize - 1) {
                            // 画背景
                            if (k % 2 == 0) {
                                canvas.drawRect(rectf, paint);
                                canvas.drawRect(rectf2, paint);
                            } else {
                                canvas.drawRect(rectf, paint2);
                                canvas.drawRect(rectf2, paint2);
                            }
                        }

                        // 画中心点
                        canvas.drawCircle(left, totalHeight / 2, 8, xPointPaint);
                        // The smaller circle is drawn over the radius-8 one, leaving a 2 px ring
                        // of xPointPaint's colour.
                        canvas.drawCircle(left, totalHeight / 2, 6, xPointInnerPaint);
                    }
                }
            }
            String running_centerText = this.getResources().getString(R.string.premier_daily_running_sport_goal);
            // The caption's right edge sits zPadding left of startX, and its baseline is 1.5 text
            // heights below the top edge.
            canvas.drawText(running_centerText, startX - zPadding - getTextWidth(paint, running_centerText), 0 + textHeight * 3 / 2, paint);
        }
    }

    /**
     * 画 chart
     */
    public void drawChart(Canvas canvas) {
        // h is the bar baseline, zPadding above the center line, which matches the bottom of the
        // upper bands.
        int h = totalHeight / 2 - zPadding;
        int center = totalHeight / 2;
        int w = (canvas.getWidth() - startX * 2) / Math.max(wSize - 1, 1);
        // 基准线
        canvas.drawLine(startX, totalHeight / 2, canvas.getWidth() - startX, totalHeight / 2, paint);
        if (entity != null && entity.wList.size() > 0) {
            for (int m = 0; m < wSize; m++) {
                // 显示柱状
                String key = entity.wList.get(m);
                // Each wList key must be present in entity.map, because item is dereferenced
                // below.
                SportHistoryItem item = entity.map.get(key);
                SleepHistoryItem item_sleep = entity.mapSleep.get(key);

                // 画步数
                RectF rectf = new RectF();
                // Values are read as percentages of h: with h 200, a step value of 50 gives a top
                // of 200 - 50 * 200 / 100 = 100, a bar half the upper area tall.
                float step_top = h - item.getStep() * h / 100;
                float step_bottom = h;
                // Each column splits into two half-width bars starting at its tick, steps on the
                // left and calories on the right. w / 2 is integer division, so for an odd w the
                // pair is one pixel narrower than the column.
                float left = startX + (m) * w;
                rectf.left = left;
                rectf.top = step_top;
                rectf.right = rectf.left + w / 2;
                rectf.bottom = step_bottom;
                canvas.drawRect(rectf, chartRunningStepsPaint);

                // 画卡路里
                float runningcalorie_top = h - item.getCalorie() * h / 100;
                float runningcalorie_bottom = h;
                // The RectF is reused for the calorie bar, since the step bar has already been
                // drawn from it.
                rectf.left = left + w / 2;
                rectf.top = runningcalorie_top;
                rectf.right = rectf.left + w / 2;
                rectf.bottom = runningcalorie_bottom;
                canvas.drawRect(rectf, chartRunningCaloriesPaint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Width takes whatever size the parent offers, while height is always totalHeight; a plain
        // pixel count passes through getSize unchanged.
        setMeasuredDimension(widthSize, MeasureSpec.getSize(totalHeight)); //设置宽度高度
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 画坐标轴
        drawAxis(canvas);
        drawChart(canvas);
    }

}
