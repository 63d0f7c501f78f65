/*
 * Draws a bar chart from a ChartEntity, one bar per column, showing either activity goal rates or
 * sleep durations against a labelled percentage or time axis, with an optional readout for a
 * touched column. The constructor builds one Paint per colour and converts the entity's dip
 * geometry to pixels. onMeasure takes the width from the parent and the height from
 * entity.row_height, and onDraw calls drawAxis and then drawChart on the same canvas. Both drawing
 * methods walk the keys of entity.wList, look each key up in entity.map for sport data and in
 * entity.mapSleep for sleep data, pick the metric from entity.chartActivityType and pick the scale
 * from entity.chartPeriodType. The plot band runs from startY down to startY + totalHeight / 2,
 * and the columns lie between startX and width - startX / 2.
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
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.evvivo.ibraceletplus.rungps.widget.ChartEntity;
import com.evvivo.ibraceletplus.rungps.widget.DeviceInfo;

import java.math.BigDecimal;

/**
 * A chart view whose geometry is fixed at construction from the ChartEntity it is given;
 * setTouchPos and setUnitType only change what the next draw shows.
 */
public class DupChartView extends View {

    private Paint paintLight;
    private Paint paintDark;
    private Paint xLinePaint;
    private Paint xPointPaint;
    private Paint xPointInnerPaint;
    private Paint mPointPaint;
    private Paint runningActivityPaint;
    private Paint runningStepPaint;
    private Paint runningDistancePaint;
    private Paint runningCaloriePaint;

    private Paint sleepTotalPaint;
    private Paint sleepDeepPaint;
    private Paint sleepLightPaint;
    private Paint sleepExtremelyLightPaint;
    private Paint sleepAwakePaint;
    private Paint touchPaint;
    private Paint touchTextPaint;
    private Paint axisTextPaint;

    private float zWidth = 0;
    private float zPadding = 0;
    private float startX = 0;
    private float startY = 0;
    private float totalHeight = 0;
    private float lineHeight = 0;
    private float zHeight = 0;

    private int unitTypeCode = 0;

    private int wCount = 0;
    private int hCount = 0;

    /**
     * Touch x coordinate in pixels; any negative value, including the initial -1, means no column
     * is selected and drawChart skips the readout.
     */
    private float touchPos = -1;
    private ChartEntity entity;

    /**
     * Suffix appended only to the distance readout in drawChart; it has no effect on the other
     * metrics or on the axis.
     */
    private String unitType = "";

    /**
     * Creates every Paint up front so the draw methods allocate no Paint per frame, then reads the
     * entity's dip sizes and list lengths. Colours come from resources, and text sizes are 14 dip
     * for most paints and 12 dip for axis labels.
     */
    public DupChartView(Context context, ChartEntity entity) {
        super(context);

        paintLight = new Paint();
        paintLight.setAntiAlias(true);
        paintLight.setColor(getResources().getColor(
                R.color.sport_second_axis_x_data_chart_bg_light));
        paintLight.setStrokeWidth(2);
        paintLight.setStyle(Paint.Style.FILL);
        paintLight.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));
        paintDark = new Paint();
        paintDark.setAntiAlias(true);
        paintDark.setColor(getResources().getColor(
                R.color.sport_second_axis_x_data_chart_bg_dark));
        paintDark.setStrokeWidth(2);
        paintDark.setStyle(Paint.Style.FILL);
        paintDark.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        xLinePaint = new Paint();
        xLinePaint.setAntiAlias(true);
        xLinePaint.setColor(getResources().getColor(
                R.color.sport_second_axis_x_data_chart_goal_line));
        xLinePaint.setStrokeWidth(2);
        xLinePaint.setStyle(Paint.Style.FILL);

        axisTextPaint = new Paint();
        axisTextPaint.setAntiAlias(true);
        axisTextPaint.setColor(getResources().getColor(
                R.color.sport_second_axis_x_data_chart_goal_line));
        axisTextPaint.setStrokeWidth(2);
        axisTextPaint.setStyle(Paint.Style.FILL);
        axisTextPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 12));

        xPointPaint = new Paint();
        xPointPaint.setAntiAlias(true);
        xPointPaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_point_green));
        xPointPaint.setStyle(Paint.Style.FILL);

        xPointInnerPaint = new Paint();
        xPointInnerPaint.setAntiAlias(true);
        xPointInnerPaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_point_white));
        xPointInnerPaint.setStyle(Paint.Style.FILL);

        runningActivityPaint = new Paint();
        runningActivityPaint.setAntiAlias(true);
        runningActivityPaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_running_activity));
        runningActivityPaint.setStyle(Paint.Style.FILL);

        runningStepPaint = new Paint();
        runningStepPaint.setAntiAlias(true);
        runningStepPaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_running_step));
        runningStepPaint.setStyle(Paint.Style.FILL);

        runningDistancePaint = new Paint();
        runningDistancePaint.setAntiAlias(true);
        runningDistancePaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_running_distance));
        runningDistancePaint.setStyle(Paint.Style.FILL);

        runningCaloriePaint = new Paint();
        runningCaloriePaint.setAntiAlias(true);
        runningCaloriePaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_running_calorie));
        runningCaloriePaint.setStyle(Paint.Style.FILL);

        sleepTotalPaint = new Paint();
        sleepTotalPaint.setAntiAlias(true);
        sleepTotalPaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_sleep_total));
        sleepTotalPaint.setStyle(Paint.Style.FILL);

        sleepDeepPaint = new Paint();
        sleepDeepPaint.setAntiAlias(true);
        sleepDeepPaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_sleep_deep));
        sleepDeepPaint.setStyle(Paint.Style.FILL);

        sleepLightPaint = new Paint();
        sleepLightPaint.setAntiAlias(true);
        sleepLightPaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_sleep_light));
        sleepLightPaint.setStyle(Paint.Style.FILL);

        sleepExtremelyLightPaint = new Paint();
        sleepExtremelyLightPaint.setAntiAlias(true);
        sleepExtremelyLightPaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_sleep_extremelylight));
        sleepExtremelyLightPaint.setStyle(Paint.Style.FILL);

        sleepAwakePaint = new Paint();
        sleepAwakePaint.setAntiAlias(true);
        sleepAwakePaint.setColor(context.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_sleep_awake));
        sleepAwakePaint.setStyle(Paint.Style.FILL);

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint
                .setColor(context.getResources().getColor(R.color.sport_chart_line_gz));
        mPointPaint.setStyle(Paint.Style.FILL);

        touchPaint = new Paint();
        touchPaint.setAntiAlias(true);
        touchPaint.setColor(getResources().getColor(R.color.red));
        touchPaint.setStrokeWidth(5);
        touchPaint.setStyle(Paint.Style.FILL);
        touchPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));
        touchTextPaint = new Paint();
        touchTextPaint.setAntiAlias(true);
        touchTextPaint.setColor(getResources().getColor(R.color.white));
        touchTextPaint.setStrokeWidth(3);
        touchTextPaint.setStyle(Paint.Style.FILL);
        touchTextPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        // The entity is kept by reference, so changes made to its lists or maps after construction
        // show up on the next draw, while the pixel sizes computed below do not.
        this.entity = entity;
        zWidth = DeviceInfo.DipToPixels(getContext(), entity.row_weight);
        startX = DeviceInfo.DipToPixels(getContext(), entity.startX);
        // startX and startY are the left margin and top margin of the plot, in pixels. Half of
        // startX is also used as the right margin.
        startY = DeviceInfo.DipToPixels(getContext(), entity.startY);
        zHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
        // totalHeight is the full measured height of the view. Only its upper half, from startY
        // down, holds the bars and grid, and the rest holds the column labels below the baseline.
        totalHeight = DeviceInfo.DipToPixels(getContext(),
                entity.row_height);
        lineHeight = DeviceInfo.DipToPixels(getContext(),
                entity.row_height * (entity.hList.size() - 1) + entity.row_weight);
        // wCount is the number of columns, and every column loop below is bounded by it. Column
        // spacing divides the plot width by wCount, one column per bar.
        wCount = (entity != null) && (entity.wList != null)
                && (entity.wList.size() > 0) ? entity.wList.size() : 0;
        hCount = (entity != null) && (entity.hList != null)
                && (entity.hList.size() > 0) ? entity.hList.size() : 0;

    }

    /**
     * Sums the width of each glyph rounded up to a whole pixel, so the result is never below the
     * true run width and grows by up to one pixel per character. For example, two glyphs of 6.2 px
     * give 7 + 7 = 14. A null or empty string gives 0 without touching the paint.
     */
    public static int getTextWidth(Paint paint, String str) {
        int iRet = 0;
        if ((str != null) && (str.length() > 0)) {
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
     * Draws the baseline, the horizontal grid with its value labels on the left, and the vertical
     * ticks with column labels under the baseline. It must run before drawChart so that the bars
     * are painted over the grid lines.
     */
    public void drawAxis(Canvas canvas) {
        int maxValue = 0;
        int theValue = 0;
        if ((entity != null) && (entity.wList.size() > 0)) {
            for (int h = 0; h < wCount; h++) {
                String key = entity.wList.get(h);
                SportHistoryItem theSport = (SportHistoryItem) entity.map
                        .get(key);
                SleepHistoryItem theSleep = (SleepHistoryItem) entity.mapSleep
                        .get(key);
                switch (entity.chartActivityType) {
                    case 1: // steps
                        theValue = ((theSport != null) ? theSport.getStep() : 0);
                        break;
                    case 2: // calorie
                        theValue = ((theSport != null) ? theSport.getCalorie() : 0);
                        break;
                    case 3: // distance
                        theValue = ((theSport != null) ? theSport.getDistance() : 0);
                        break;
                    case 4: // total sleep
                        theValue = ((theSleep != null) ? theSleep.getmAwake()
                                + theSleep.getmLight() + theSleep.getmDeep()
                                : 0);
                        break;
                    case 5: // deep sleep
                        theValue = ((theSleep != null) ? theSleep.getmDeep()
                                : 0);
                        break;
                    case 6: // light sleep
                        theValue = ((theSleep != null) ? theSleep.getmLight()
                                : 0);
                        break;
                    case 7: // extremely light sleep
                        theValue = ((theSleep != null) ? theSleep
                                .getmExtremelyLight() : 0);
                        break;
                    case 8: // awake
                        theValue = ((theSleep != null) ? theSleep.getmAwake()
                                : 0);
                        break;

                    default:
                        theValue = 0;
                        break;
                }
                if (maxValue < theValue) {
                    maxValue = theValue;
                }
            }
        }

        // Columns span from startX to width - startX / 2, leaving half a left margin on the right.
        // For example, a width of 1000, startX of 100 and 8 columns give (1000 - 150) / 8, about
        // 106.3 px per column.
        float x_steps = (canvas.getWidth() - startX * 3 / 2)
                / wCount;

        // Baseline at the bottom of the plot band, startY + totalHeight / 2, across the same
        // horizontal span that the columns use.
        canvas.drawLine(startX,
                startY + totalHeight / 2,
                canvas.getWidth() - startX / 2, startY + totalHeight / 2, paintLight);

        // The height of a lowercase letter in the 14 dip paint serves as the text height for
        // centring y labels on their grid lines and for spacing x labels below the baseline.
        int h = 20;
        Rect targetRect = new Rect();
        paintLight.getTextBounds("a", 0, 1, targetRect);
        h = targetRect.height();
        int yAxisCount = 0;
        // Activity charts use 10 bands of 10%. Sleep charts use 6 bands for period type 1 and 12
        // bands for period types 3 and 4. Any other sleep period type leaves yAxisCount at 0, which makes
        // the integer division 100 / yAxisCount in the loop throw.
        switch (entity.chartActivityType){
            case 0:
            case 1:
            case 2:
            case 3:
                yAxisCount = 10;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                switch (entity.chartPeriodType) {
                    case 1:
                        yAxisCount = 6;
                        break;
                    case 3:
                    case 4:
                        yAxisCount = 12;
                        break;
                }
                break;
        }
        // The loop is inclusive, so yAxisCount bands produce yAxisCount + 1 labels: i = 0 sits at
        // startY (the top) and i = yAxisCount sits on the baseline.
        for (int i = 0; i <= yAxisCount; i++) {
            float axisY = 0;
            // Band height is half of totalHeight split into yAxisCount parts. For example, a
            // totalHeight of 400 with 10 bands puts a grid line every 20 px from startY.
            float tmp = totalHeight / (yAxisCount * 2);
            axisY = startY + tmp * i;
            // This is integer arithmetic, so for 10 bands the labels are 100, 90, ..., 0, and only
            // the activity charts display yValue.
            int yValue = 100 - 100 / yAxisCount * i;
            String text = "";
            switch (entity.chartActivityType){
                case 0:
                case 1:
                case 2:
                case 3:
                    text = String.valueOf(yValue);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // The sleep labels follow the scale drawChart uses for a full bar. Period 1
                    // counts 60 down to 0 for a 3600 second bar (6 bands of 10), and periods 3 and
                    // 4 count 12 down to 0 for a 12 hour bar.
                    switch (entity.chartPeriodType) {
                        case 1:
                            text = String.valueOf(((yAxisCount - i) * 10));
                            break;
                        case 3:
                        case 4:
                            text = String.valueOf(12 - i);
                            break;
                    }
                    break;
            }
            // Text widths are measured in units of one "0" digit so that labels and tick stubs
            // keep a spacing that scales with the font.
            int wLength = getTextWidth(paintLight, "0");
            // The top line (i = 0) is left undrawn. The other lines start half a digit left of
            // startX and run 20 px past the right end of the baseline.
            if (i != 0) {
                canvas.drawLine(startX - wLength / 2,
                        axisY, canvas.getWidth() - startX / 2 + 20, axisY, paintLight);
            }
            // Right-aligns the label roughly one digit width before the axis. A label of n
            // characters starts n + 1 digit widths left of startX, so "100" with an 8 px digit
            // starts at startX - 32. Adding h / 2 to the baseline centres the text on its grid
            // line.
            canvas.drawText(text, startX - (text.length() + 1) * wLength, axisY + h / 2, axisTextPaint);
        }

        float h_start_y = 0;
        float axisY = 0;


        // Column ticks and labels: column col sits at startX + col * x_steps, the left edge of its
        // bar in drawChart.
        if ((entity != null) && (entity.wList.size() > 0)) {
            for (int col = 0; col < wCount; col++) {
                h_start_y = startX + col * x_steps;
                axisY = totalHeight / 2;
                if ((entity != null) && (entity.hList != null)) {
                    // hList has to hold at least wCount entries, each a comma-separated string
                    // with at least two parts. The second part is the label drawn under the
                    // column.
                    String key = entity.hList.get(col);
                    String s[] = key.split(",");
                    // Only every entity.scale-th column gets a tick and a label, so scale has to
                    // be positive. For example, a scale of 4 labels columns 0, 4, 8 and so on.
                    if (col % entity.scale == 0) {
                        String text = s[1];
                        // The first tick, on the left axis, is drawn with the dark paint. All
                        // later ticks use the light paint and run from just above startY down to
                        // the baseline.
                        if (col == 0) {
                            canvas.drawText(text, h_start_y - getTextWidth(paintLight, text) / 2,
                                    startY + axisY + h * 2, axisTextPaint);
                            canvas.drawLine(h_start_y, startY - 2, h_start_y, startY + axisY,
                                    paintDark);
                        } else {
                            canvas.drawText(text, h_start_y - getTextWidth(paintLight, text) / 2,
                                    startY + axisY + h * 2, axisTextPaint);
                            canvas.drawLine(h_start_y, startY - 2, h_start_y, startY + axisY,
                                    paintLight);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws one bar per column, scaled to a percentage of the plot height, and then, if a touch
     * position is set, the readout pill and a vertical marker. Column width and margins match
     * drawAxis so that the bars line up with its ticks.
     */
    public void drawChart(Canvas canvas) {
        // cY is the height in pixels of a 100% bar. zPadding is 0 unless changed elsewhere, so a
        // full bar reaches startY.
        float cY = totalHeight / 2 - zPadding;
        // The same column width as x_steps in drawAxis, recomputed from the canvas width.
        float cX = (canvas.getWidth() - 3 * startX / 2) / wCount;
        Paint paint = null;
        if ((entity != null) && (entity.wList.size() > 0)) {
            for (int h = 0; h < wCount; h++) {
                int theValue = 0;
                SportHistoryItem theSport = null;
                SleepHistoryItem theSleep = null;
                String key = entity.wList.get(h);
                theSport = (SportHistoryItem) entity.map.get(key);
                theSleep = (SleepHistoryItem) entity.mapSleep.get(key);
                RectF area = new RectF();
                // seconds that make up 100% of a sleep bar
                int totalValue = ((entity.chartPeriodType == 1) ? 60 * 60
                        : 60 * 60 * 12);
                switch (entity.chartActivityType) {
                    case 0: // overall activity
                        paint = runningActivityPaint;
                        // The overall activity value is the integer mean of the three goal rates.
                        // For example, rates of 80, 100 and 60 give 240 / 3 = 80.
                        theValue = ((theSport != null) ? (theSport.getStepGoalRate()
                                + theSport.getDistanceGoalRate() + theSport
                                .getCalorieGoalRate()) / 3
                                : 0);
                        break;
                    case 1: // steps
                        paint = runningStepPaint;
                        theValue = ((theSport != null) ? theSport.getStepGoalRate()
                                : 0);
                        break;
                    case 2: // calorie
                        paint = runningCaloriePaint;
                        theValue = ((theSport != null) ? theSport.getCalorieGoalRate()
                                : 0);
                        break;
                    case 3: // distance
                        paint = runningDistancePaint;
                        theValue = ((theSport != null) ? theSport
                                .getDistanceGoalRate() : 0);
                        break;
                    case 4: // total sleep
                        paint = sleepTotalPaint;
                        // Sleep values are seconds converted to a percentage of totalValue with
                        // integer division. This total sums extremely light, light and deep, and
                        // leaves awake out.
                        theValue = ((theSleep != null) ? (theSleep
                                .getmExtremelyLight()
                                + theSleep.getmLight() + theSleep
                                .getmDeep()) * 100 / totalValue : 0);
                        break;
                    case 5: // deep sleep
                        paint = sleepDeepPaint;
                        // For example, 1800 s of deep sleep on period 1 gives 1800 * 100 / 3600 =
                        // 50, and on a 12 hour period gives 1800 * 100 / 43200 = 4.
                        theValue = ((theSleep != null) ? (theSleep.getmDeep()) * 100
                                / totalValue
                                : 0);
                        break;
                    case 6: // light sleep
                        paint = sleepLightPaint;
                        theValue = ((theSleep != null) ? (theSleep.getmLight()) * 100
                                / totalValue
                                : 0);
                        break;
                    case 7: // extremely light sleep
                        paint = sleepExtremelyLightPaint;
                        theValue = ((theSleep != null) ? (theSleep
                                .getmExtremelyLight()) * 100 / totalValue : 0);
                        break;
                    case 8: // awake
                        paint = sleepAwakePaint;
                        theValue = ((theSleep != null) ? (theSleep.getmAwake()) * 100
                                / totalValue
                                : 0);
                        break;

                    default:
                        theValue = 0;
                        break;
                }

                float x = startX + h * cX;
                // Values above 100 are capped so that a bar never rises above startY. Values are
                // not floored, so a negative value would give a bar that reaches below the
                // baseline.
                theValue = (theValue > 100 ? 100 : theValue);
                // Each bar spans from 1 px inside its column's left edge to the column's right
                // edge, which leaves a 1 px gap between neighbouring bars.
                area.left = x + 1;
                // The top edge is the baseline raised by value% of cY. For example, with cY = 200
                // and a value of 50, the top sits at startY + 100 and the bar is 100 px tall.
                area.top = startY + (float) (cY - theValue * cY / 100.0);
                area.right = area.left + cX - 1;
                area.bottom = startY + cY;
                canvas.drawRect(area, paint);

            }
        }

        // The readout is drawn after all bars so that it sits on top of them.
        if (touchPos >= 0) {
            // The touch is clamped into the column span, so a touch in either margin selects the
            // first or the last column and the marker line stays inside the plot.
            if (touchPos < startX) {
                touchPos = startX;
            } else if (touchPos > canvas.getWidth() - startX / 2) {
                touchPos = canvas.getWidth() - startX / 2;
            }
            // The column index is the floor of the offset over the column width. A touch exactly
            // at the right edge is kept on the last column, wCount - 1. For example, with a width
            // of 1000, startX of 100 and wCount of 8, a touch at 900 gives 800 / 106.3, which is 7.
            int selected = Math.min((int) ((touchPos - startX) / cX), wCount - 1);
            // The label string is split at commas: part 0 is the raw title and part 1 is the short
            // column label, the same one drawAxis prints.
            String s[] = ((String) entity.hList.get(selected)).split(",");
            SportHistoryItem theSport = null;
            SleepHistoryItem theSleep = null;
            String key = entity.wList.get(selected);
            theSport = (SportHistoryItem) entity.map.get(key);
            theSleep = (SleepHistoryItem) entity.mapSleep.get(key);
            // For sleep metrics with no SleepHistoryItem for the key, this default stays and the
            // readout shows 00:00. Activity metrics with no SportHistoryItem show an empty value
            // instead.
            String theValue = "00:00";
            switch (entity.chartActivityType) {
                case 0:
                    paint = runningActivityPaint;
                    theValue = ((theSport != null) ? ((theSport.getStepGoalRate()
                            + theSport.getDistanceGoalRate() + theSport
                            .getCalorieGoalRate()) / 3)
                            + "%" : "");
                    break;
                case 1:
                    paint = runningStepPaint;
                    theValue = ((theSport != null) ? theSport.getStep() + ""
                            : "");
                    break;
                case 2:
                    paint = runningCaloriePaint;
                    theValue = ((theSport != null) ? theSport.getCalorie() + ""
                            : "");
                    break;
                case 3:
                    paint = runningDistancePaint;
                    // Distance is divided by 1000, rounded half up to two decimals and printed as
                    // a double, so 1500 becomes "1.5" followed by unitType.
                    theValue = ((theSport != null) ? new BigDecimal(
                            theSport.getDistance() / 1000d).setScale(2,
                            BigDecimal.ROUND_HALF_UP).doubleValue() + unitType
                            : "");
                    break;
                case 4:
                    paint = sleepTotalPaint;
                    if (theSleep != null) {
                        int theValueTmp = ((theSleep != null) ? theSleep.getmExtremelyLight() + theSleep.getmLight() + theSleep.getmDeep()
                                : 0);
                        // Durations are in seconds. Below one day they print as HH:MM, so 27000 s
                        // gives "07:30". From 86400 s up they print as days.hours, so 90000 s
                        // gives "01.01".
                        if (theValueTmp >= 60 * 60 * 24) {
                            int days = theValueTmp / (60 * 60 * 24);
                            int hours = (theValueTmp % (60 * 60 * 24)) / 60 / 60;
                            int mins = ((theValueTmp % (60 * 60 * 24)) / 60) % 60;
                            theValue = String.format("%1$02d.%2$02d", days, hours);
                        } else {
                            int hours = theValueTmp / 60 / 60;
                            int mins = (theValueTmp % (60 * 60)) / 60;
                            theValue = String.format("%1$02d:%2$02d", hours, mins);
                        }
                    }
                    break;
                case 5:
                    paint = sleepDeepPaint;
                    if (theSleep != null) {
                        int theValueTmp = ((theSleep != null) ? theSleep.getmDeep()
                                : 0);
                        if (theValueTmp >= 60 * 60 * 24) {
                            int days = theValueTmp / (60 * 60 * 24);
                            int hours = (theValueTmp % (60 * 60 * 24)) / 60 / 60;
                            int mins = ((theValueTmp % (60 * 60 * 24)) / 60) % 60;
                            theValue = String.format("%1$02d.%2$02d", days, hours);
                        } else {
                            int hours = theValueTmp / 60 / 60;
                            int mins = (theValueTmp % (60 * 60)) / 60;
                            theValue = String.format("%1$02d:%2$02d", hours, mins);
                        }
                    }
                    break;
                case 6:
                    paint = sleepLightPaint;
                    if (theSleep != null) {
                        int theValueTmp = ((theSleep != null) ? theSleep.getmLight()
                                : 0);
                        if (theValueTmp >= 60 * 60 * 24) {
                            int days = theValueTmp / (60 * 60 * 24);
                            int hours = (theValueTmp % (60 * 60 * 24)) / 60 / 60;
                            int mins = ((theValueTmp % (60 * 60 * 24)) / 60) % 60;
                            theValue = String.format("%1$02d.%2$02d", days, hours);
                        } else {
                            int hours = theValueTmp / 60 / 60;
                            int mins = (theValueTmp % (60 * 60)) / 60;
                            theValue = String.format("%1$02d:%2$02d", hours, mins);
                        }
                    }
                    break;
                case 7:
                    paint = sleepExtremelyLightPaint;
                    if (theSleep != null) {
                        int theValueTmp = ((theSleep != null) ? theSleep
                                .getmExtremelyLight() : 0);
                        if (theValueTmp >= 60 * 60 * 24) {
                            int days = theValueTmp / (60 * 60 * 24);
                            int hours = (theValueTmp % (60 * 60 * 24)) / 60 / 60;
                            int mins = ((theValueTmp % (60 * 60 * 24)) / 60) % 60;
                            theValue = String.format("%1$02d.%2$02d", days, hours);
                        } else {
                            int hours = theValueTmp / 60 / 60;
                            int mins = (theValueTmp % (60 * 60)) / 60;
                            theValue = String.format("%1$02d:%2$02d", hours, mins);
                        }
                    }
                    break;
                case 8:
                    paint = sleepAwakePaint;
                    if (theSleep != null) {
                        int theValueTmp = ((theSleep != null) ? theSleep.getmAwake()
                                : 0);
                        if (theValueTmp >= 60 * 60 * 24) {
                            int days = theValueTmp / (60 * 60 * 24);
                            int hours = (theValueTmp % (60 * 60 * 24)) / 60 / 60;
                            int mins = ((theValueTmp % (60 * 60 * 24)) / 60) % 60;
                            theValue = String.format("%1$02d.%2$02d", days, hours);
                        } else {
                            int hours = theValueTmp / 60 / 60;
                            int mins = (theValueTmp % (60 * 60)) / 60;
                            theValue = String.format("%1$02d:%2$02d", hours, mins);
                        }
                    }
                    break;
                default:
                    theValue = "";
                    break;
            }

            // Text height for the readout is measured from a capital letter in the light paint and
            // sets the vertical placement of the pill and its title.
            int h = 20;
            Rect targetRect = new Rect();
            paintLight.getTextBounds("A", 0, 1, targetRect);
            h = targetRect.height();
            String title = s[0];
            String value = s[1];
            // theDay is split on "-". Period 3 needs at least two parts and reads a month number
            // from part 1. Period 4 reads part 0 and places it in the year title.
            String arr[] = entity.theDay.split("-");
            switch (entity.chartPeriodType) {
                case 1:
                    // Period 1 titles show the short column label as it stands.
                    title = value;
                    break;
                case 3:
                    // Period 3 parses the raw title as an integer, and a non-numeric title throws
                    // NumberFormatException. The month name comes from theDay, with
                    // SysUtils.getMonthDes taking a 0-based month, hence the - 1.
                    int theTmp = Integer.valueOf(title);
                    title = String.format(
                            getResources().getString(
                                    R.string.chart_period_month),
                            getResources().getString(
                                    SysUtils.getMonthDes(Integer
                                            .valueOf(arr[1]) - 1)), theTmp);
                    break;
                case 4:
                    // Period 4 treats the raw title as a 1-based month number and turns it into a
                    // month name. Other period types keep the raw title.
                    int theTmp2 = Integer.valueOf(title);
                    title = String.format(
                            getResources().getString(
                                    R.string.chart_period_year),
                            getResources().getString(
                                    SysUtils.getMonthDes(theTmp2 - 1)),
                            arr[0]);
                    break;
            }
            // The period title and the formatted value are merged through a format string resource
            // into the single line shown in the pill.
            title = String.format(
                    getResources().getString(R.string.chart_period_year_and_rate),
                    title, theValue);
            // title2 is used only to measure the width of the pill background. It is never drawn,
            // so the pill width does not depend on the actual title.
            String title2 = getResources().getString(R.string.chart_period_year_and_rate_formatter);
            // h / 2 is integer division, done before the result is widened to float.
            float th = h / 2;
            float tx = canvas.getWidth() / 2 - getTextWidth(axisTextPaint, title) / 2;
            float ty = startY - th;
            // tx2 and tx3 are the left and right ends of the pill, centred on the view, and ty2 is
            // the pill's vertical centre, one text height above startY.
            float tx2 = canvas.getWidth() / 2 - getTextWidth(axisTextPaint, title2) / 2;
            float tx3 = canvas.getWidth() / 2 + getTextWidth(axisTextPaint, title2) / 2;
            float ty2 = startY - h;
            // The end caps have a radius of half the space between the top of the view and the
            // title baseline, plus 4 px.
            float height = (startY - th) / 2 + 4;
            // Two circles joined by a rectangle of the same height form a rounded pill behind the
            // title.
            canvas.drawCircle(tx2, ty2, height, touchPaint);
            canvas.drawCircle(tx3, ty2, height, touchPaint);
            RectF area = new RectF();
            area.left = tx2;
            area.top = ty2 - height;
            area.right = tx3;
            area.bottom = ty2 + height;
            canvas.drawRect(area, touchPaint);
            // The title is centred using the 12 dip axis paint's width but drawn with the 14 dip
            // touch text paint, with its baseline half a text height above startY.
            canvas.drawText(title, tx, ty, touchTextPaint);
            // The marker runs from the top of the plot to the baseline at the clamped touch x, so
            // it can fall anywhere inside a bar rather than only at its centre.
            canvas.drawLine(touchPos, startY, touchPos, startY + totalHeight / 2,
                    touchPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's measure spec. The height ignores heightMeasureSpec:
        // MeasureSpec.getSize of the plain pixel value totalHeight returns that value, so the view
        // is always row_height dip tall.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize((int) totalHeight);
        setMeasuredDimension(wSize, hSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The order matters: the axis and grid first, then the bars and the touch overlay painted
        // over them.
        drawAxis(canvas);
        drawChart(canvas);
    }

    /**
     * drawChart reads this value on the next draw. The setter does not request a redraw itself,
     * and a negative value hides the readout.
     */
    public void setTouchPos(float touchPos) {
        this.touchPos = touchPos;
    }

    public String getUnitType() {
        return unitType;
    }

    /**
     * Only the distance readout reads this suffix, and it is appended without a separating space.
     */
    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

}
