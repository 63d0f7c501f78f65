/*
 * Draws one chart card as an Android View: a title, the latest value with its unit, an optional
 * average line, axis labels and a chart body whose shape depends on entity.chartActivityType and
 * entity.chartPeriodType. The constructor builds the paints and copies text and dip-based geometry
 * from the newChartEntity. For a single-day sleep chart it also groups the timestamped sleep
 * samples into sleepDatablock runs and finds the slot indices of full hours. onDraw runs drawAxis
 * and then drawChart, so the chart body and any touch tooltip are painted over the header and
 * grid. A touch x stored through setTouchPos is snapped to a column or minute by drawChart, which
 * then draws a vertical marker and a value box.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.CommonAttributes;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.HealthHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SleepHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryItem;
import com.evvivo.ibraceletplus.rungps.widget.DeviceInfo;
import com.evvivo.ibraceletplus.rungps.widget.newChartEntity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class newDupChartView extends View {
    /**
     * Column width from entity.row_weight in pixels; drawAxis declares a local of the same name
     * from the canvas width and drawChart uses its own tempWidth, so the spacing on screen follows
     * the canvas width rather than this field.
     */
    private float zWith = 0;
    /**
     * Horizontal margin in pixels; plots run from startX to the canvas width minus startX, and
     * right-aligned header text ends at that right margin.
     */
    private float startX = 0;
    /**
     * Top offset in pixels; header text sits above it, the plot starts at it, and the baseline
     * lies half of totalHeight below it.
     */
    private float startY = 0;
    /**
     * Height from entity.row_height in pixels; only its upper half, from startY to startY +
     * totalHeight / 2, holds the plot, and onMeasure reports it as the view height.
     */
    private float totalHeight = 0;
    private float lineHeight = 0;
    private float zHeight = 0;
    private Paint paint;
    private Paint paintDashed;
    private Paint paint_heart_Day;
    private Paint paint_heart;
    private Paint bloodpressureValuePaint;
    private Paint paint2;
    private Paint xLinePaint;
    private Paint axisTextPaint;
    private Paint TextPaint;
    private Paint rightValuePaint;
    private Paint timePaint;
    private Paint averagePaint;
    private Paint TitlePaint;
    private Paint xPointPaint;
    private Paint xPointInnerPaint;
    private Paint runningActivityPaint;
    private Paint runningStepPaint;
    private Paint runningDistancePaint;
    private Paint runningCaloriePaint;
    private Paint sleepTotalPaint;
    private Paint sleepDeepPaint;
    private Paint sleepLightPaint;
    private Paint sleepExtremelyLightPaint;
    private Paint sleepAwakePaint;
    private Paint mPointPaint;
    private Paint touchPaint;
    private Paint touchSleepPaint;
    private Paint touchPaintLine;
    private Paint touchTextPaint;
    private Paint mRedPointPaint;
    private Paint mWhitePointPaint;
    private Paint mWhitePointPaint_new;
    private newChartEntity entity;
    private int nUnitType = 0;
    private String lastDataValue;
    private String lastDataTime;
    private String title;
    private String chartGoal;
    private String averageData;
    private int wSize = 0;
    private int hSize = 0;
    private float textHeight;
    /**
     * Touch x in pixels, or -1 for no marker; drawChart treats a value of zero or more as a touch
     * and overwrites it with the snapped column or minute position.
     */
    private float touchPos = -1;
    /**
     * Formats readings that arrive in tenths of a unit, such as temperature, with one decimal
     * place.
     */
    private DecimalFormat decimalFormat;

    private float textHeight_touch;

    /**
     * Number of minutePiece-long slots between startTime and endTime for the single-day sleep
     * chart; it stays 0 when there are no samples, and then drawChart draws only placeholder
     * times.
     */
    private long piecesOfBy10Minutes = 0;
    /**
     * Slot length in minutes for single-day sleep data; the block builder, the end time and the
     * hour-tick scan all step by it.
     */
    private int minutePiece = 10;
    private boolean firstDataIsZero = true;
    /**
     * Runs of consecutive sleep slots of one type, in time order, built in the constructor and
     * read by drawChart.
     */
    private ArrayList<sleepDatablock> datablocks;
    /**
     * Millisecond bounds of the single-day sleep data: startTime is the first sample and endTime
     * is one slot after the last sample.
     */
    private long startTime;
    private long endTime;
    /**
     * Slot indices, counted from startTime, whose time falls on a full hour; drawChart puts a tick
     * under each one.
     */
    private ArrayList<Integer> scaleList;

    /**
     * Adds up the ceiling of each character width, so the int result is at least the sum of the
     * widths; widths 5.2 and 3.1 give 6 + 4 = 10. A null or empty string gives 0. The header and
     * tooltips use it to place values next to right-aligned units and to size text boxes.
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
     * Read and written only through its getter and setter; the distance branches in drawAxis and
     * drawChart read a local unitType from the stored DistanceUnit setting instead.
     */
    private String unitType = "";

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    /**
     * Values that map to the top of the health plots: a reading is divided by its goal and capped
     * at 1, so 110 BPM against 220 reaches half the plot height. Temperature readings are in
     * tenths, so 365 against 400 plots at 0.9125 of the height and prints as 36.5.
     */
    private float HearthealthGoal = 220;
    private float BloodOxyGenhealthGoal = 100;
    private float TemperturehealthGoal = 400;
    /**
     * Fixed scale for the single-day blood pressure lines; the multi-day blood pressure bars scale
     * by chartGoal instead.
     */
    private float BloodpressurehealthGoal = 220;
    /**
     * Sleep stage colours shared by the single-day legend, the sleep blocks and the multi-day
     * sleep bars; the awake colour also fills the background band under the blocks.
     */
    private Paint deepPaint = new Paint();
    private Paint lightPaint;
    private Paint awakePaint;

    /**
     * entity must not be null and must carry a non-null hList, since its fields and hList.size()
     * are read directly; the null checks on wList and hList further down only affect wSize and
     * hSize.
     */
    public newDupChartView(Context context, newChartEntity entity) {
        super(context);

        deepPaint.setAntiAlias(true);
        deepPaint.setColor(this.getResources().getColor(R.color.chart_mDeepColor));
        deepPaint.setStyle(Paint.Style.FILL);

        lightPaint = new Paint();
        lightPaint.setAntiAlias(true);
        lightPaint.setColor(this.getResources().getColor(R.color.chart_mLightColor));
        lightPaint.setStyle(Paint.Style.FILL);

        awakePaint = new Paint();
        awakePaint.setAntiAlias(true);
        awakePaint.setColor(this.getResources().getColor(R.color.chart_mAwakeColor));
        awakePaint.setStyle(Paint.Style.FILL);


        // General white paint for the baseline, the top grid line, hour ticks and the segments
        // between points in the percentage chart.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 14));
        // Stroke paint for dashed reference lines; its DashPathEffect of 10 px on and 7 px off is
        // set just before each dashed path is drawn.
        paintDashed = new Paint();
        paintDashed.setAntiAlias(true);
        paintDashed.setColor(Color.WHITE);
        paintDashed.setStrokeWidth(2);
        paintDashed.setStyle(Paint.Style.STROKE);

        // Stroke paint for the single-day health lines, so the paths appear as outlines rather
        // than filled areas.
        paint_heart_Day = new Paint();
        paint_heart_Day.setAntiAlias(true);
        paint_heart_Day.setColor(Color.WHITE);
        paint_heart_Day.setStrokeWidth(3.5f);
        paint_heart_Day.setStyle(Paint.Style.STROKE);
        paint_heart_Day.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 14));

        // Twelve-pixel paint for the multi-day health range bars that span from the minimum to the
        // maximum reading.
        paint_heart = new Paint();
        paint_heart.setAntiAlias(true);
        paint_heart.setColor(this.getResources().getColor(R.color.white_50));
        paint_heart.setStrokeWidth(12);
        paint_heart.setStyle(Paint.Style.FILL);

        // StrokeWidth is declared further down, but Java runs field initializers before the
        // constructor body, so it already holds 6 here and this stroke is 6 * 2 / 3 = 4 px.
        bloodpressureValuePaint = new Paint();
        bloodpressureValuePaint.setAntiAlias(true);
        bloodpressureValuePaint.setColor(context.getResources().getColor(R.color.white));
        bloodpressureValuePaint.setStrokeWidth(StrokeWidth * 2f / 3f);
        bloodpressureValuePaint.setStyle(Paint.Style.STROKE);

        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(this.getResources().getColor(R.color.sport_second_axis_x_data_chart_bg_dark));
        paint2.setStrokeWidth(2);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 14));

        xLinePaint = new Paint();
        xLinePaint.setAntiAlias(true);
        xLinePaint.setColor(this.getResources().getColor(
                R.color.sport_second_axis_x_data_chart_goal_line));
        xLinePaint.setStrokeWidth(2);
        xLinePaint.setStyle(Paint.Style.FILL);

        // Small left-aligned paint for column labels and sleep-chart times; callers subtract half
        // the text width to centre a label on its x.
        axisTextPaint = new Paint();
        axisTextPaint.setAntiAlias(true);
        axisTextPaint.setColor(Color.WHITE);
        axisTextPaint.setStrokeWidth(2);
        axisTextPaint.setStyle(Paint.Style.FILL);
        axisTextPaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 10));

        // Right-aligned, so the x given to drawText is where the text ends; unit strings end at
        // the right margin and the value is drawn ending just left of the unit's measured width.
        TextPaint = new Paint();
        TextPaint.setAntiAlias(true);
        TextPaint.setColor(Color.WHITE);
        TextPaint.setStrokeWidth(2);
        TextPaint.setTextAlign(Paint.Align.RIGHT);
        TextPaint.setStyle(Paint.Style.FILL);
        TextPaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 10));

        // Larger right-aligned paint for the headline value drawn left of its unit.
        rightValuePaint = new Paint();
        rightValuePaint.setAntiAlias(true);
        rightValuePaint.setColor(Color.WHITE);
        rightValuePaint.setStrokeWidth(2);
        rightValuePaint.setTextAlign(Paint.Align.RIGHT);
        rightValuePaint.setStyle(Paint.Style.FILL);
        rightValuePaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 16));

        // Right-aligned small paint for the y labels ending 15 px from the right edge and for the
        // sleep legend text.
        timePaint = new Paint();
        timePaint.setAntiAlias(true);
        timePaint.setColor(Color.WHITE);
        timePaint.setStrokeWidth(2);
        timePaint.setTextAlign(Paint.Align.RIGHT);
        timePaint.setStyle(Paint.Style.FILL);
        timePaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 10));


        // Left-aligned paint for the average line and for the two-line sleep and health tooltips;
        // its bounds for "0" give the tooltip line height.
        averagePaint = new Paint();
        averagePaint.setAntiAlias(true);
        averagePaint.setColor(Color.WHITE);
        averagePaint.setStrokeWidth(2);
        averagePaint.setStyle(Paint.Style.FILL);
        averagePaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 10));

        TitlePaint = new Paint();
        TitlePaint.setAntiAlias(true);
        TitlePaint.setColor(Color.WHITE);
        TitlePaint.setStrokeWidth(2);
        TitlePaint.setStyle(Paint.Style.FILL);
        TitlePaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 16));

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
        mPointPaint.setColor(context.getResources().getColor(R.color.sport_chart_line_gz));
        mPointPaint.setStyle(Paint.Style.FILL);
        touchPaint = new Paint();
        touchPaint.setAntiAlias(true);
        touchPaint.setColor(this.getResources().getColor(
                R.color.white_50));
        touchPaint.setStrokeWidth(2);
        touchPaint.setStyle(Paint.Style.FILL);
        touchPaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 14));

        // Background fill of the tooltip boxes.
        touchSleepPaint = new Paint();
        touchSleepPaint.setAntiAlias(true);
        touchSleepPaint.setColor(this.getResources().getColor(
                R.color.chart_mLightColor));
        touchSleepPaint.setStrokeWidth(2);
        touchSleepPaint.setStyle(Paint.Style.FILL);
        touchSleepPaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 10));

        // Paint of the vertical touch marker.
        touchPaintLine = new Paint();
        touchPaintLine.setAntiAlias(true);
        touchPaintLine.setColor(this.getResources().getColor(
                R.color.white));
        touchPaintLine.setStrokeWidth(2);
        touchPaintLine.setStyle(Paint.Style.FILL);
        touchPaintLine.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 14));

        // Text paint of the single-line tooltips; its bounds for "0" give the padding of the sport
        // tooltip box.
        touchTextPaint = new Paint();
        touchTextPaint.setAntiAlias(true);
        touchTextPaint.setColor(this.getResources().getColor(
                R.color.white));
        touchTextPaint.setStrokeWidth(3);
        touchTextPaint.setStyle(Paint.Style.FILL);
        touchTextPaint.setTextSize(DeviceInfo.DipToPixels(this.getContext(), 14));

        // Set to white; drawAxis draws the dots on the baseline with it.
        mRedPointPaint = new Paint();
        mRedPointPaint.setAntiAlias(true);
        mRedPointPaint.setColor(Color.WHITE);
        mRedPointPaint.setStyle(Paint.Style.FILL);

        // Dot colour for data points in the percentage chart and the health charts.
        mWhitePointPaint = new Paint();
        mWhitePointPaint.setAntiAlias(true);
        mWhitePointPaint.setColor(context.getResources().getColor(R.color.chart_common_point));
        mWhitePointPaint.setStyle(Paint.Style.FILL);
        mWhitePointPaint_new = new Paint();
        mWhitePointPaint_new.setAntiAlias(true);
        mWhitePointPaint_new.setColor(context.getResources().getColor(R.color.chart_key_point_new));
        mWhitePointPaint_new.setStyle(Paint.Style.FILL);

        // drawAxis parses lastDataValue and averageData as numbers for several chart types, and
        // the sleep, SpO2 and blood pressure paths parse chartGoal as an int, so for those types
        // the strings must hold plain numeric text.
        this.entity = entity;
        lastDataValue = entity.lastDataValue;
        lastDataTime = entity.lastDataTime;
        title = entity.title;
        chartGoal = entity.chartGoal;
        averageData = entity.averageData;

        // Entity geometry is given in dip; DipToPixels turns it into device pixels before any
        // layout math uses it.
        zWith = DeviceInfo.DipToPixels(this.getContext(), entity.row_weight);
        startX = DeviceInfo.DipToPixels(this.getContext(), entity.startX);
        startY = DeviceInfo.DipToPixels(this.getContext(), entity.startY);
        zHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
        totalHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
        lineHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height * (entity.hList.size() - 1) + entity.row_weight);

        // Column count, 0 when wList is null or empty; the column width is the usable width
        // divided by wSize - 1, so the first column sits on the left margin and the last on the
        // right margin.
        wSize = entity == null ? 0 : (entity.wList == null ? 0 : (entity.wList.size() > 0 ? entity.wList.size() : 0));
        hSize = entity == null ? 0 : (entity.hList == null ? 0 : (entity.hList.size() > 0 ? entity.hList.size() : 0));

        // The pattern is replaced straight away, leaving grouping with one decimal: 36.5 prints as
        // "36.5" and 1234.0 as "1,234.0".
        decimalFormat = new DecimalFormat(",##0");
        decimalFormat.applyPattern(",##0.0");
        Paint.FontMetricsInt fm = touchTextPaint.getFontMetricsInt();
        textHeight_touch = (float) Math.ceil(fm.descent - fm.ascent);

        // One day of sleep: group the 10-minute samples into consecutive blocks of the same sleep type
        if (entity.chartPeriodType == 1 && entity.chartActivityType == 4) {

            // The list is created on first use and cleared, so the grouping below starts from no
            // blocks.
            if (datablocks == null) {
                datablocks = new ArrayList<sleepDatablock>();
            }
            datablocks.clear();
            minutePiece = 10;
            startTime = 0;
            endTime = 0;
            // Keys are "yyyy-MM-dd HH:mm" strings; their fixed-width, zero-padded fields make a
            // plain string sort chronological, which the run building below relies on.
            Object[] datetimes = entity.mapSleepDay.keySet().toArray();
            Arrays.sort(datetimes);
            int ii = -1;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            for (Object datetime : datetimes) {
                ii++;
                // The first sorted key fixes startTime, the origin from which slot numbers and
                // tick indices are counted.
                if (ii == 0) {
                    ParsePosition pos = new ParsePosition(0);
                    Date dd = format.parse((String) datetime, pos);
                    Calendar tempCa = Calendar.getInstance();
                    tempCa.setTime(dd);
                    startTime = tempCa.getTimeInMillis();
                }
                // The last key's time plus one slot becomes endTime, so the range covers the whole
                // last sample; keys from 22:00 to 06:50 give a range of 22:00 to 07:00.
                if (ii == datetimes.length - 1) {
                    ParsePosition pos = new ParsePosition(0);
                    Date dd = format.parse((String) datetime, pos);
                    Calendar tempCa = Calendar.getInstance();
                    tempCa.setTime(dd);
                    tempCa.add(Calendar.MINUTE, minutePiece);
                    endTime = tempCa.getTimeInMillis();
                }
                // The sleep level is read from the item's step count; the map value for each key
                // must be non-null.
                int datavalue = entity.mapSleepDay.get(datetime).getStep();

                // Each key is parsed again for its own time in milliseconds, so keys must match
                // the pattern for their time to be read.
                ParsePosition pos = new ParsePosition(0);
                Date dd = format.parse((String) datetime, pos);
                Calendar tempCa = Calendar.getInstance();
                tempCa.setTime(dd);
                long curTimes = tempCa.getTimeInMillis();

                // 30 = awake, 10 = light, 0 = deep
                int type = datavalue > 30 ? 30 : datavalue > 10 ? 10 : 0;
                // The thresholds are strict: a level of 31 becomes 30, levels 30 and 11 become 10,
                // and 10 or below becomes 0. The first sample opens a block holding slot 1 that
                // spans one slot from startTime.
                if (ii == 0) {
                    ArrayList<Integer> block = new ArrayList<>();
                    block.add(1);
                    sleepDatablock datablock = new sleepDatablock(block, startTime, startTime + 60 * 1000 * minutePiece, type);
                    datablocks.add(datablock);
                } else if (ii > 0) {
                    // laststartTimes and lastendTimes both take the previous block's endTime, so a
                    // sample continues that block only when it starts exactly where the block
                    // ends.
                    sleepDatablock lastdatablock = datablocks.get(datablocks.size() - 1);
                    long laststartTimes = lastdatablock.endTime;
                    long lastendTimes = lastdatablock.endTime;
                    int lastType = lastdatablock.type;
                    ArrayList<Integer> lasttblock = lastdatablock.sleepblock;
                    if (curTimes == laststartTimes) {
                        // Same type: the block's own slot list gets the next slot number, and a
                        // new sleepDatablock ending one slot later replaces it while sharing that
                        // list.
                        if (type == lastType) {
                            lasttblock.add(lasttblock.get(lasttblock.size() - 1) + 1);
                            sleepDatablock newblock = new sleepDatablock(lasttblock, lastdatablock.startTime, lastendTimes + 60 * 1000 * minutePiece, lastType);
                            datablocks.set(datablocks.size() - 1, newblock);
                        } else {
                            // An adjacent sample of a different type opens a new block whose first
                            // slot number follows the last one used.
                            ArrayList<Integer> block = new ArrayList<>();
                            block.add(lasttblock.get(lasttblock.size() - 1) + 1);
                            sleepDatablock newblock = new sleepDatablock(block, curTimes, curTimes + 60 * 1000 * minutePiece, type);
                            datablocks.add(newblock);
                        }
                    } else {
                        // gap without data: add an empty block (type -1) before the new one
                        int unSleep = (int) ((curTimes - laststartTimes) / (60 * 1000 * minutePiece));
                        // The gap is counted in whole slots: a block ending at 01:00 and a sample
                        // at 01:40 give 4, so the empty block takes the next 4 slot numbers and
                        // covers 01:00 to 01:40, and the sample's block gets the slot after them.
                        // One slot is added even when the division gives 0 or less.
                        ArrayList<Integer> Bblock = new ArrayList<>();
                        Bblock.add(lasttblock.get(lasttblock.size() - 1) + 1);
                        for (int i = 0; i < unSleep - 1; i++) {
                            Bblock.add(Bblock.get(Bblock.size() - 1) + 1);
                        }
                        sleepDatablock blnewblock = new sleepDatablock(Bblock, laststartTimes, curTimes, -1);
                        datablocks.add(blnewblock);
                        ArrayList<Integer> Sblock = new ArrayList<>();
                        Sblock.add(Bblock.get(Bblock.size() - 1) + 1);
                        sleepDatablock slnewblock = new sleepDatablock(Sblock, curTimes, curTimes + 60 * 1000 * minutePiece, type);
                        datablocks.add(slnewblock);
                    }
                }
            }
            // Slot count of the whole range; 22:00 to 07:00 is 540 minutes, giving 54 slots. With
            // no samples both times stay 0 and the count is 0.
            piecesOfBy10Minutes = (endTime - startTime) / (60 * 1000 * minutePiece);
            if (scaleList == null) {
                scaleList = new ArrayList<>();
            }
            scaleList.clear();
            // indices of the pieces that start on a full hour
            if (startTime != 0 && endTime != 0) {
                // Walks from startTime to endTime inclusive in slot steps and records the step
                // index of each time whose minute is 00. From 22:30 this records 3 for 23:00 and 9
                // for 00:00; a start that is not on a multiple of ten minutes never lands on
                // minute 00 and yields no ticks.
                Calendar tempCa = Calendar.getInstance();
                tempCa.setTimeInMillis(startTime);
                int count = 0;
                while (tempCa.getTimeInMillis() <= endTime) {
                    String xvalue = format.format(tempCa.getTimeInMillis());
                    // Splitting "yyyy-MM-dd HH:mm" at the space and then at the colon leaves hour
                    // and minute, and index 1 is the minute.
                    String[] xvalues = xvalue.split(" ")[1].split(":");
                    if (Integer.parseInt(xvalues[1]) == 0) {
                        scaleList.add(count);
                    }
                    tempCa.add(Calendar.MINUTE, minutePiece);
                    count++;
                }
            }
        }
    }

    private int mGoal;

    public void setGoal(int goal) {
        mGoal = goal;
    }

    private float StrokeWidth = 6;
    /**
     * Floor of the SpO2 scale: readings are drawn as (value - 50) / (goal - 50), so 95 against a
     * goal of 100 sits at 0.9 of the plot height, and the bottom label shows 50 instead of 0.
     */
    private int BloodOxyGenhealthLowest = 50;

    /**
     * Draws the header, grid lines, reference lines and column labels from the same entity fields
     * that drawChart reads, leaving the chart body to drawChart.
     */
    public void drawAxis(Canvas canvas) {
        int step = 0;
        if (entity != null && entity.wList.size() > 0) {
            for (int i = 0; i < wSize; i++) {
                String key = entity.wList.get(i);
                SportHistoryItem item = entity.map.get(key);
                SleepHistoryItem sleepItem = entity.mapSleep.get(key);
                int value = 0;
                // Picks the measure for the chart type and keeps the largest across columns in
                // step: types 1 to 3 read steps, calories or distance from map, types 5 to 8 read
                // one sleep stage from mapSleep, type 4 sums deep, light, extremely light and
                // awake, and types 9 to 11 and 13 read steps. Missing items count as 0.
                switch (entity.chartActivityType) {
                    case 1:
                        if (item != null) {
                            value = item.getStep();
                        }
                        break;

                    case 2:
                        if (item != null) {
                            value = item.getCalorie();
                        }
                        break;

                    case 3:
                        if (item != null) {
                            value = item.getDistance();
                        }
                        break;
                    case 4:
                        if (sleepItem != null) {
                            int light = sleepItem.getmAwake() + sleepItem.getmLight() + sleepItem.getmExtremelyLight();
                            value = sleepItem.getmDeep() + light;
                        }
                        break;
                    case 5:
                        if (sleepItem != null) {
                            value = sleepItem.getmDeep();
                        }
                        break;
                    case 6:
                        if (sleepItem != null) {
                            value = sleepItem.getmLight();
                        }
                        break;
                    case 7:
                        if (sleepItem != null) {
                            value = sleepItem.getmExtremelyLight();
                        }
                        break;
                    case 8:
                        if (sleepItem != null) {
                            value = sleepItem.getmAwake();
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        if (item != null) {
                            value = item.getStep();
                        }
                        break;

                }
                if (step < value) {
                    step = value;
                }
            }
        }

        // Local column spacing over the width inside both margins; a width of 1080, startX 40 and
        // 25 columns give 1000 / 24 ≈ 41.7 px, the same value drawChart computes as tempWidth.
        float zWith = (canvas.getWidth() - startX * 2) / (wSize - 1);

        // Baseline at half of totalHeight below startY, where the bars, lines and blocks bottom
        // out.
        canvas.drawLine(startX, startY + totalHeight / 2, canvas.getWidth() - startX, startY + totalHeight / 2, paint);
        int base_use = 0;
        Rect rect = new Rect();

        String tmp = "a";
        paint.getTextBounds(tmp, 0, tmp.length(), rect);

        // Height of a lowercase letter in the 14 dp paint, used to offset column labels and to
        // size the sleep legend boxes.
        int textHeight = rect.height();
        // base_use is the number of grid steps between the top line and the baseline: 1 for the
        // listed sport and health types and for sleep types on periods 1 to 4, and 0 for sleep
        // types on other periods or for unlisted types.
        switch (entity.chartActivityType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 9:
            case 10:
            case 12:
            case 13:
                base_use = 1;
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
                if (entity.chartPeriodType == 1
                        || entity.chartPeriodType == 2
                        || entity.chartPeriodType == 3
                        || entity.chartPeriodType == 4) {
                    base_use = 1;
                } else {
                    base_use = 0;
                }
                break;
        }
        // Unit strings are measured with TextPaint so the right-aligned value can end exactly
        // where its unit begins.
        String step_text = " " + this.getResources().getString(R.string.danweiSteps);
        String HearthealthUnitStr = " BPM";
        String HearthealthBloodStr = " SpO2";
        String TemperStr = " ℃";
        String BloodStr = " mmHg";
        String CalorieUnitStr = " " + this.getResources().getString(R.string.app_newDup_Kcal);
        String suffix = "";
        String sleepTotal = this.getResources().getString(R.string.sleep_hour);
        String sleepMin = this.getResources().getString(R.string.min);
        int stepUnitWidth = getTextWidth(TextPaint, step_text);
        int hearthealthUnitWidth = getTextWidth(TextPaint, HearthealthUnitStr);
        int hearthealthBloodWidth = getTextWidth(TextPaint, HearthealthBloodStr);
        int TemperUnitWidth = getTextWidth(TextPaint, TemperStr);
        int BloodUnitWidth = getTextWidth(TextPaint, BloodStr);
        int calorieUnitWidth = getTextWidth(TextPaint, CalorieUnitStr);
        int averageStrSleepTotalWidth = getTextWidth(TextPaint, sleepTotal);
        int averageStrSleepMinWidth = getTextWidth(TextPaint, sleepMin);
        // Width of one digit in the headline paint, multiplied by the digit count of the minutes
        // to reserve their space.
        int lastDataValueSleepHourWidth = getTextWidth(rightValuePaint, "0");
        if (entity.chartActivityType == 4) {
            if (entity.chartPeriodType != 1) {
                // chartGoal is in seconds; goals above one hour are cut to whole hours and raised
                // by 2 hours, so 28800 (8 h) becomes 36000 and the top label reads 10. drawChart
                // applies the same rounding to the bar heights and the touch marker.
                int sleepHour = Integer.parseInt(entity.chartGoal);
                if (sleepHour > 60 * 60) {
                    sleepHour = (sleepHour / (60 * 60) + 2) * 60 * 60;
                }
                // The label ending 15 px from the right edge sits one third of startY below
                // startY, level with the top of the plot area.
                canvas.drawText(sleepHour / (60 * 60) + "", canvas.getWidth() - 15, startY + startY / 3, timePaint);
            } else {
                // legend: awake, light and deep with a colored box before each label
                int HSleepTotalWidth = getTextWidth(timePaint, "0");
                // DeepUnitWidth measures the awake label and ExtremelyLightUnitWidth the deep
                // label; the labels are laid out right to left as awake, light, deep, each
                // preceded by a box as wide as " BPM" and spaced by digit widths.
                int DeepUnitWidth = getTextWidth(timePaint, getResources().getString(R.string.sleep_awake));
                int LightUnitWidth = getTextWidth(timePaint, getResources().getString(R.string.sleep_light));
                int ExtremelyLightUnitWidth = getTextWidth(timePaint, getResources().getString(R.string.sleep_deep));
                String sleepe_deep = getResources().getString(R.string.sleep_awake);
                canvas.drawText(sleepe_deep, canvas.getWidth() - startX, startY - 8, timePaint);
                sleepe_deep = getResources().getString(R.string.sleep_light);
                canvas.drawText(sleepe_deep, canvas.getWidth() - startX - hearthealthUnitWidth - DeepUnitWidth - HSleepTotalWidth * 2, startY - 8, timePaint);
                sleepe_deep = getResources().getString(R.string.sleep_deep);
                canvas.drawText(sleepe_deep, canvas.getWidth() - startX - hearthealthUnitWidth - DeepUnitWidth - LightUnitWidth - hearthealthUnitWidth - HSleepTotalWidth * 4, startY - 8, timePaint);

                // The box is one letter tall, ending 8 px above startY like the labels, and its
                // right edge is one digit width left of where the awake label starts; each
                // following box moves left by the box width, the next label's width and two digit
                // widths.
                RectF round = new RectF();
                round.left = canvas.getWidth() - startX - DeepUnitWidth - hearthealthUnitWidth - HSleepTotalWidth;
                round.top = startY - 8 - textHeight;
                round.right = canvas.getWidth() - startX - DeepUnitWidth - HSleepTotalWidth;
                round.bottom = startY - 8;
                canvas.drawRoundRect(round, 5, 5, awakePaint);
                round.left = round.left - hearthealthUnitWidth - LightUnitWidth - HSleepTotalWidth * 2;
                round.right = round.right - hearthealthUnitWidth - LightUnitWidth - HSleepTotalWidth * 2;
                canvas.drawRoundRect(round, 5, 5, lightPaint);

                round.left = round.left - hearthealthUnitWidth - ExtremelyLightUnitWidth - HSleepTotalWidth * 2;
                round.right = round.right - hearthealthUnitWidth - ExtremelyLightUnitWidth - HSleepTotalWidth * 2;
                canvas.drawRoundRect(round, 5, 5, deepPaint);
            }
        } else if (entity.chartActivityType == 13) {
            // SpO2 axis: the bottom label is the floor of 50 and the top label is the goal text.
            canvas.drawText(BloodOxyGenhealthLowest + "", canvas.getWidth() - 15, startY + totalHeight / 2 - 7, timePaint);
            canvas.drawText(chartGoal, canvas.getWidth() - 15, startY + startY / 3, timePaint);
        } else {
            // Other non-sleep charts label the baseline 0 and the top of the plot with the goal
            // text.
            canvas.drawText("0", canvas.getWidth() - 15, startY + totalHeight / 2 - 7.0f, timePaint);
            canvas.drawText(chartGoal, canvas.getWidth() - 15, startY + startY / 3, timePaint);
        }

        // Title on the left, halfway between the top of the view and startY.
        canvas.drawText(title, startX, startY - startY / 2, TitlePaint);
        switch (entity.chartActivityType) {
            case 1:
                // Steps: the value ends left of the unit's width and the unit ends at the right
                // margin.
                suffix = "" + lastDataValue;
                canvas.drawText(suffix, canvas.getWidth() - startX
                        - stepUnitWidth, startY - startY / 2, rightValuePaint);
                suffix = " " + this.getResources().getString(R.string.danweiSteps);
                canvas.drawText(suffix, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                // Averages appear only for multi-day periods; periods 2 and 3 use the
                // daily_average label and the others the monthly_average label.
                if (entity.chartPeriodType != 1) {
                    if (entity.chartPeriodType == 2
                            || entity.chartPeriodType == 3) {
                        canvas.drawText(this.getResources().getString(
                                R.string.daily_average)
                                + ":"
                                + averageData
                                + this.getResources().getString(
                                R.string.danweiSteps), startX,
                                startY - 8, averagePaint);
                    } else {
                        canvas.drawText(this.getResources().getString(
                                R.string.monthly_average)
                                + ":"
                                + averageData
                                + this.getResources().getString(
                                R.string.danweiSteps), startX,
                                startY - 8, averagePaint);
                    }
                }
                break;

            case 2:
                // Calories use the same layout as steps, with the calorie unit after the value.
                suffix = "" + lastDataValue;
                canvas.drawText(suffix, canvas.getWidth() - startX
                        - calorieUnitWidth, startY - startY / 2, rightValuePaint);
                suffix = " " + this.getResources().getString(R.string.calorie_unit);
                canvas.drawText(suffix, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                if (entity.chartPeriodType != 1) {
                    if (entity.chartPeriodType == 2
                            || entity.chartPeriodType == 3) {
                        canvas.drawText(this.getResources().getString(
                                R.string.daily_average)
                                + ":"
                                + averageData
                                + this.getResources().getString(
                                R.string.calorie_unit), startX,
                                startY - 8, averagePaint);
                    } else {
                        canvas.drawText(this.getResources().getString(
                                R.string.monthly_average)
                                + ":"
                                + averageData
                                + this.getResources().getString(
                                R.string.calorie_unit), startX,
                                startY - 8, averagePaint);
                    }
                }
                break;

            case 3:
                // The distance unit comes from the stored DistanceUnit setting, "0" by default: 0
                // shows kilometres, 1 shows miles, and any other value draws no value or average.
                int unitType = Integer.valueOf(IBraceletplusSQLiteHelper
                        .getRunningData(BleFragmentActivity.iBraceletplusHelper,
                                "DistanceUnit", "0")).intValue();
                switch (unitType) {
                    case 0: {
                        String DistanceUnitStr = " " + this.getResources().getString(R.string.distance_unit_km);
                        int unitWidthTem = getTextWidth(TextPaint, DistanceUnitStr);
                        // lastDataValue is in metres; dividing by 1000 and rounding half up to 3
                        // places turns "12345" into 12.345.
                        BigDecimal big = new BigDecimal(Float.parseFloat(lastDataValue) / 1000.0);
                        suffix = "" + big.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                        canvas.drawText(suffix, canvas.getWidth() - startX - unitWidthTem, startY - startY / 2, rightValuePaint);
                        suffix = " " + this.getResources().getString(R.string.distance_unit_km);
                        canvas.drawText(suffix, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                        if (entity.chartPeriodType != 1) {
                            // The average is converted the same way, from metres to kilometres
                            // with three decimals.
                            BigDecimal big2 = new BigDecimal(Double.valueOf(averageData) / 1000.0);
                            if (entity.chartPeriodType == 2
                                    || entity.chartPeriodType == 3) {
                                canvas.drawText(this.getResources().getString(
                                        R.string.daily_average)
                                        + ":"
                                        + big2.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue()
                                        + this.getResources().getString(
                                        R.string.distance_unit_km), startX,
                                        startY - 8, averagePaint);
                            } else {
                                canvas.drawText(this.getResources().getString(
                                        R.string.monthly_average)
                                        + ":"
                                        + big2.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue()
                                        + this.getResources().getString(
                                        R.string.distance_unit_km), startX,
                                        startY - 8, averagePaint);
                            }
                        }
                        break;
                    }
                    case 1: {
                        String DistanceUnitStr = " " + this.getResources().getString(R.string.distance_unit_mile);
                        int unitWidthTem = getTextWidth(TextPaint, DistanceUnitStr);

                        // Miles: metres times KM2MILE, then divided by 1000 and rounded to 3
                        // places as in the kilometre case.
                        double distance = Float.parseFloat(lastDataValue) * CommonAttributes.KM2MILE;
                        suffix = "" + new BigDecimal(distance / 1000.0).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                        canvas.drawText(suffix, canvas.getWidth() - startX - unitWidthTem, startY - startY / 2, rightValuePaint);
                        suffix = " " + this.getResources().getString(R.string.distance_unit_mile);
                        canvas.drawText(suffix, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                        if (entity.chartPeriodType != 1) {
                            BigDecimal big2 = new BigDecimal(Double.valueOf(averageData) * CommonAttributes.KM2MILE / 1000.0);
                            if (entity.chartPeriodType == 2
                                    || entity.chartPeriodType == 3) {
                                canvas.drawText(this.getResources().getString(
                                        R.string.daily_average)
                                        + ":"
                                        + big2.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue()
                                        + this.getResources().getString(
                                        R.string.distance_unit_mile), startX,
                                        startY - 8, averagePaint);
                            } else {
                                canvas.drawText(this.getResources().getString(
                                        R.string.monthly_average)
                                        + ":"
                                        + big2.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue()
                                        + this.getResources().getString(
                                        R.string.distance_unit_mile), startX,
                                        startY - 8, averagePaint);
                            }
                        }
                        break;
                    }
                    default:
                        break;

                }
                break;
            case 4:
            case 5:
            case 11:
                // lastDataValue here is in minutes; 455 splits into 7 hours and 35 minutes. The
                // digit count of the minutes, 1 or 2, sets how much space is kept between the hour
                // label and the minute unit.
                int lastSleep = Integer.parseInt(lastDataValue);
                int lastTime = lastSleep % 60;
                String lastStr = lastTime + "";
                int lastDataValueWidth = 1;
                if (lastStr.length() == 2) {
                    lastDataValueWidth = 2;
                } else {
                    lastDataValueWidth = 1;
                }
                // The hour figure is drawn leftmost, left of the hour label, the minute figure and
                // the minute unit.
                String suffixHour = lastSleep / 60 + "";
                canvas.drawText(suffixHour, canvas.getWidth() - startX
                        - averageStrSleepMinWidth - averageStrSleepTotalWidth - lastDataValueWidth * lastDataValueSleepHourWidth, startY - startY / 2, rightValuePaint);
                suffixHour = this.getResources().getString(
                        R.string.sleep_hour);
                canvas.drawText(suffixHour, canvas.getWidth() - startX
                        - averageStrSleepMinWidth - lastDataValueWidth * lastDataValueSleepHourWidth, startY - startY / 2, TextPaint);
                suffixHour = lastTime + "";
                canvas.drawText(suffixHour, canvas.getWidth() - startX
                        - averageStrSleepMinWidth, startY - startY / 2, rightValuePaint);
                suffixHour = this.getResources().getString(
                        R.string.min);

                canvas.drawText(suffixHour, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                if (entity.chartPeriodType != 1) {
                    if (entity.chartPeriodType == 2
                            || entity.chartPeriodType == 3) {
                        // averageData is whole minutes, shown as hours with the sleep_hour string
                        // and the remaining minutes followed by another string resource.
                        canvas.drawText(this.getResources().getString(
                                R.string.daily_average)
                                + ":"
                                + Integer.parseInt(averageData)
                                / 60
                                + this.getResources().getString(
                                R.string.sleep_hour)
                                + Integer.parseInt(averageData)
                                % 60
                                + getResources().getString(
                                R.string.setting_notify_alarm_smart_alarm_tips), startX,
                                startY - 8, averagePaint);
                    } else {
                        canvas.drawText(this.getResources().getString(
                                R.string.monthly_average)
                                + ":"
                                + Integer.parseInt(averageData)
                                / 60
                                + this.getResources().getString(
                                R.string.sleep_hour)
                                + Integer.parseInt(averageData)
                                % 60
                                + getResources().getString(
                                R.string.setting_notify_alarm_smart_alarm_tips), startX,
                                startY - 8, averagePaint);
                    }
                }
                break;
            case 9:
                suffix = "" + lastDataValue;
                canvas.drawText(suffix, canvas.getWidth() - startX
                        - hearthealthUnitWidth, startY - startY / 2, rightValuePaint);
                suffix = " BPM";
                canvas.drawText(suffix, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                break;
            case 10:
                // Temperature arrives in tenths: "365" becomes 36.5 through decimalFormat.
                suffix = "" + decimalFormat.format(Integer.parseInt(lastDataValue) * 0.1);
                canvas.drawText(suffix, canvas.getWidth() - startX
                        - TemperUnitWidth, startY - startY / 2, rightValuePaint);
                suffix = " ℃";
                canvas.drawText(suffix, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                break;
            case 12:
                suffix = "" + lastDataValue;
                canvas.drawText(suffix, canvas.getWidth() - startX
                        - BloodUnitWidth, startY - startY / 2, rightValuePaint);
                suffix = " mmHg";
                canvas.drawText(suffix, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                break;
            case 13:
                suffix = "" + lastDataValue;
                canvas.drawText(suffix, canvas.getWidth() - startX
                        - hearthealthBloodWidth, startY - startY / 2, rightValuePaint);
                suffix = " SpO2";
                canvas.drawText(suffix, canvas.getWidth() - startX, startY - startY / 2, TextPaint);
                break;
        }


        // The first pass draws the top line at startY; with base_use 1 the second pass lands on
        // the baseline, where the single-day SpO2 chart adds its 90 reference line.
        for (int yy = 0; yy <= base_use; yy++) {
            float curY = startY + totalHeight / (base_use * 2) * yy;
            int y2 = 100 / base_use;

            if (yy == 0) {
                if (entity.chartActivityType == 9 && entity.chartPeriodType == 1) {
                    // dashed reference lines at 60 and 120 BPM
                    float linY1 = startY + totalHeight / 2 - totalHeight / 2 * (60f / HearthealthGoal);
                    // Reference heights follow the plot scale: with totalHeight 400 and startY 100
                    // the baseline is at 300, 60 BPM sits at 300 - 200 × 60 / 220 ≈ 245.5 and 120
                    // BPM at about 190.9.
                    float linY2 = startY + totalHeight / 2 - totalHeight / 2 * (120f / HearthealthGoal);
                    Path mPath = new Path();
                    mPath.reset();
                    mPath.moveTo(startX, linY1);
                    mPath.lineTo(canvas.getWidth() - startX - 15, linY1);
                    paintDashed.setPathEffect(new DashPathEffect(new float[]{10, 7}, 0));
                    canvas.drawPath(mPath, paintDashed);
                    canvas.drawText("60", canvas.getWidth() - 15, linY1, timePaint);


                    mPath.reset();
                    mPath.moveTo(startX, linY2);
                    mPath.lineTo(canvas.getWidth() - startX - 15, linY2);
                    canvas.drawPath(mPath, paintDashed);
                    canvas.drawText("120", canvas.getWidth() - 15, linY2, timePaint);
                }
                canvas.drawLine(startX, curY, canvas.getWidth() - startX, curY, paint);
            } else if (entity.chartActivityType == 13 && entity.chartPeriodType == 1) {
                // dashed reference line at 90 SpO2
                float linY1 = startY + totalHeight / 2 - totalHeight / 2 * ((90 - BloodOxyGenhealthLowest) / (Integer.parseInt(entity.chartGoal) - BloodOxyGenhealthLowest * 1f));
                // With a goal of 100 the 90 line sits (90 - 50) / (100 - 50) = 0.8 of the plot
                // height above the baseline; chartGoal must be an int here.
                Path mPath = new Path();
                mPath.reset();
                mPath.moveTo(startX, linY1);
                mPath.lineTo(canvas.getWidth() - startX - 15, linY1);
                paintDashed.setPathEffect(new DashPathEffect(new float[]{10, 7}, 0));
                canvas.drawPath(mPath, paintDashed);
                canvas.drawText("90", canvas.getWidth() - 15, linY1, timePaint);
            } else if (yy == base_use) {
                RectF txtRect = new RectF();
                txtRect.left = startX - 1;
                txtRect.top = curY;
                txtRect.right = txtRect.left + canvas.getWidth() - startX / 2 + 20;
                txtRect.bottom = txtRect.top + 24;
            }
        }
        // Column dots and labels are drawn for every chart other than the single-day sleep chart,
        // which draws its own times in drawChart. Each hList entry is comma-separated: a third
        // field of 1 draws a dot with the second field centred below the baseline, otherwise a dot
        // is drawn except on the first and last columns. hList needs at least wSize entries with
        // three fields.
        if (entity.chartPeriodType != 1 || entity.chartActivityType != 4) {
            if (entity != null && entity.wList.size() > 0) {
                for (int i = 0; i < wSize; i++) {
                    // Columns sit at whole multiples of the spacing from startX, and the dots lie
                    // on the baseline.
                    float pointX = startX + i * zWith;
                    float pointY = totalHeight / 2;
                    if (entity != null && entity.hList != null) {
                        String block = entity.hList.get(i);
                        String[] values = block.split(",");
                        int type = Integer.valueOf(values[2]).intValue();
                        if (type == 1) {
                            canvas.drawCircle(pointX, startY + pointY, 5, mRedPointPaint);
                            float xxx = pointX - getTextWidth(axisTextPaint, values[1]) / 2;
                            float yyy = startY + pointY + textHeight * 2;
                            canvas.drawText(values[1], xxx, yyy, axisTextPaint);
                        } else if (i != 0 && i != wSize - 1) {
                            canvas.drawCircle(pointX, startY + pointY, 5, mRedPointPaint);
                        }
                    }
                }
            }
        }
    }

    public void drawChart(Canvas c) {
        // unitWidth is the plot height, half of totalHeight, and tempWidth is the column spacing;
        // unSpaceWidth is one sixtieth of a column, which is one minute in the single-day health
        // charts.
        float unitWidth = totalHeight / 2;
        float tempWidth = (c.getWidth() - startX * 2) / (wSize - 1);
        float unSpaceWidth = tempWidth / 60;
        Path path = new Path();
        Path path1 = new Path();
        // highest point of the line chart, top of its gradient fill
        float startY2 = startY + unitWidth;
        // startY2 starts at the baseline and is lowered only in the percentage chart, whose
        // gradient runs from it down to the baseline.
        if (entity != null && entity.wList.size() > 0) {
            // Single-day health: column i from 1 to wSize - 1 holds the 60 minutes of hour i - 1,
            // keyed "minute,true" in mapHealth. Minute 90 falls in column 2 at offset 30, so its x
            // is startX plus 2.5 columns. Missing minutes are skipped and the line joins across
            // them.
            if ((entity.chartActivityType == 9 || entity.chartActivityType == 13
                    || entity.chartActivityType == 10) && entity.chartPeriodType == 1) {
                float step = 220;
                switch (entity.chartActivityType) {
                    case 9:
                        step = HearthealthGoal;
                        break;

                    case 10:
                        step = TemperturehealthGoal;
                        break;
                    case 13:
                        step = BloodOxyGenhealthGoal - BloodOxyGenhealthLowest;
                        break;
                }
                boolean isFirst = true;
                for (int i = 1; i < wSize; i++) {
                    for (int j = (i - 1) * 60; j < (i - 1) * 60 + 60; j++) {
                        HealthHistoryItem item = entity.mapHealth.get(j + ",true");
                        if (item != null) {

                            // Readings are capped at the top of the plot; SpO2 readings below the
                            // floor are not clamped and fall below the baseline.
                            float value = (entity.chartActivityType == 13 ? item.getAvgData() - BloodOxyGenhealthLowest : item.getAvgData()) / step;
                            if (value > 1) {
                                value = 1;
                            }
                            float pointY = unitWidth - value * unitWidth;
                            float pointX = startX + tempWidth * i + (j - (i - 1) * 60) * unSpaceWidth;
                            if (isFirst) {
                                path.moveTo(pointX, startY + pointY);
                                // The first point is also marked with drawPoint in the line's
                                // stroke, so a lone sample stays visible.
                                c.drawPoint(pointX, pointY + startY, paint_heart_Day);
                                isFirst = false;
                            } else {
                                path.lineTo(pointX, pointY + startY);
                            }
                        }
                    }
                }
                c.drawPath(path, paint_heart_Day);

            } else if (entity.chartActivityType == 12 && entity.chartPeriodType == 1) {
                // Single-day blood pressure draws two paths on the fixed 220 scale, one through
                // the maximum values and one through getMinshrinkvalue, with a dot on both for
                // each minute; only the maximum is capped at the top.
                float step = BloodpressurehealthGoal;
                boolean isFirst = true;
                for (int i = 1; i < wSize; i++) {
                    for (int j = (i - 1) * 60; j < (i - 1) * 60 + 60; j++) {
                        HealthHistoryItem item = entity.mapHealth.get(j + ",true");
                        if (item != null) {
                            float maxData = item.getMaxData() / step;
                            float minData = item.getMinshrinkvalue() / step;
                            if (maxData > 1) {
                                maxData = 1;
                            }
                            float pointY2 = unitWidth - maxData * unitWidth;
                            float pointY3 = unitWidth - minData * unitWidth;
                            // x advances one sixtieth of a column per minute inside the hour's
                            // column.
                            float pointX = startX + tempWidth * i + (j - (i - 1) * 60) * unSpaceWidth;
                            if (isFirst) {
                                path.moveTo(pointX, startY + pointY2);
                                path1.moveTo(pointX, startY + pointY3);
                                c.drawCircle(pointX, pointY2 + startY, 6, mWhitePointPaint);
                                c.drawCircle(pointX, pointY3 + startY, 6, mWhitePointPaint);
                                isFirst = false;
                            } else {
                                path.lineTo(pointX, startY + pointY2);
                                path1.lineTo(pointX, startY + pointY3);
                                c.drawCircle(pointX, pointY2 + startY, 6, mWhitePointPaint);
                                c.drawCircle(pointX, pointY3 + startY, 6, mWhitePointPaint);
                            }
                        }
                    }
                }
                c.drawPath(path, paint_heart_Day);
                c.drawPath(path1, paint_heart_Day);
            } else if ((entity.chartActivityType == 9 || entity.chartActivityType == 13
                    || entity.chartActivityType == 10) && entity.chartPeriodType != 1) {
                // Multi-day health: each column gets a vertical bar from the minimum to the
                // maximum reading, using the same scales as the single-day chart. A missing item
                // gives a zero-length bar at the baseline, and dots are drawn only when the scaled
                // minimum is above 0.
                float step = 220;
                switch (entity.chartActivityType) {
                    case 9:
                        step = HearthealthGoal;
                        break;

                    case 10:
                        step = TemperturehealthGoal;
                        break;
                    case 13:
                        step = BloodOxyGenhealthGoal - BloodOxyGenhealthLowest;
                        break;
                }
                for (int i = 0; i < wSize; i++) {

                    String key = entity.wList.get(i);
                    HealthHistoryItem item = entity.mapHealth.get(key);

                    float pointX = startX + tempWidth * i;

                    float maxData = 0;
                    float minData = 0;
                    if (item != null) {
                        // SpO2 subtracts the floor before scaling, as in the single-day chart.
                        maxData = entity.chartActivityType == 13 ? (item.getMaxData() - BloodOxyGenhealthLowest) / step : item.getMaxData() / step;
                        minData = entity.chartActivityType == 13 ? (item.getMinData() - BloodOxyGenhealthLowest) / step : item.getMinData() / step;
                    }


                    if (maxData > 1) {
                        maxData = 1;
                    }
                    if (minData > 1) {
                        minData = 1;
                    }
                    float pointY2 = unitWidth - maxData * unitWidth;
                    float pointY3 = unitWidth - unitWidth * minData;
                    if (minData > 0) {
                        c.drawCircle(pointX, startY + pointY2, 6, mWhitePointPaint);
                        c.drawCircle(pointX, startY + pointY3, 6, mWhitePointPaint);
                    }
                    c.drawLine(pointX, startY + pointY2, pointX, startY + pointY3, paint_heart);
                }
            } else if (entity.chartActivityType == 12 && entity.chartPeriodType != 1) {
                // Multi-day blood pressure scales by chartGoal rather than the 220 constant; the
                // inner loop runs once per column and reads the item by that column's key.
                int goal = Integer.parseInt(chartGoal);
                for (int i = 0; i < wSize; i++) {
                    for (int j = 0; j < 1; j++) {
                        HealthHistoryItem item;
                        if (entity.chartPeriodType == 1) {
                            item = entity.mapHealth.get(j + ",true");
                        } else {
                            item = entity.mapHealth.get(entity.wList.get(i));
                        }
                        float pointX = startX + tempWidth * i;
                        float maxData;
                        float minData;
                        if (item != null) {
                            maxData = item.getMaxData() / goal;
                            minData = item.getMinshrinkvalue() / goal;
                        } else {
                            minData = 0;
                            maxData = 0;
                        }
                        if (maxData > 1) {
                            maxData = 1;
                        }
                        if (minData > 1) {
                            minData = 1;
                        }
                        if (minData > 0) {
                            // diamond shaped bar between systolic and diastolic value
                            float topY = unitWidth - maxData * unitWidth + startY;
                            // The shape runs from 5 px above the maximum to 5 px below the
                            // minimum, is 10 px wide and has a V notch at the top and bottom
                            // centre; the four notch edges are stroked afterwards.
                            float bottomY = startY + (unitWidth - minData * unitWidth);
                            Path diamond = new Path();
                            diamond.moveTo(pointX, topY);
                            float rightX = pointX + 5;
                            float topEdgeY = topY - 5;
                            diamond.lineTo(rightX, topEdgeY);
                            float bottomEdgeY = bottomY + 5;
                            diamond.lineTo(rightX, bottomEdgeY);
                            diamond.lineTo(pointX, bottomY);
                            float leftX = pointX - 5;
                            diamond.lineTo(leftX, bottomEdgeY);
                            diamond.lineTo(leftX, topEdgeY);
                            diamond.close();
                            // A new Paint per bar carries a vertical gradient running from the
                            // maximum y to the minimum y.
                            Paint diamondPaint = new Paint();
                            int topColor = getResources().getColor(R.color.white_50);
                            int bottomColor = getResources().getColor(R.color.white_50);
                            diamondPaint.setShader(new LinearGradient(pointX, topY, pointX, bottomY, topColor, bottomColor,
                                    Shader.TileMode.MIRROR));
                            c.drawPath(diamond, diamondPaint);
                            c.drawLine(pointX, topY, rightX, topEdgeY, bloodpressureValuePaint);
                            c.drawLine(pointX, topY, leftX, topEdgeY, bloodpressureValuePaint);
                            c.drawLine(pointX, bottomY, rightX, bottomEdgeY, bloodpressureValuePaint);
                            c.drawLine(pointX, bottomY, leftX, bottomEdgeY, bloodpressureValuePaint);
                        }
                    }
                }
            } else if (entity.chartPeriodType == 1 && entity.chartActivityType == 4) {
                // Single-day sleep keeps two columns of margin inside each side: startX2 and endX2
                // are the first and last slot edges, and timeTextY is two letter heights below the
                // baseline.
                float start_step = getTextWidth(axisTextPaint, "00:00");
                float startX2 = startX + tempWidth * 2;
                float endX2 = c.getWidth() - startX - tempWidth * 2;
                float startY3 = startY + totalHeight / 2;
                Rect rect = new Rect();
                String tmp = "a";
                paint.getTextBounds(tmp, 0, tmp.length(), rect);
                int textHeight = rect.height();
                float timeTextY = startY3 + textHeight * 2;
                // Without samples only two 00:00 labels are drawn, and the method returns before
                // the touch code runs.
                if (piecesOfBy10Minutes <= 0) {
                    c.drawText("00:00", startX2 - start_step / 2, timeTextY, axisTextPaint);
                    c.drawText("00:00", endX2 - start_step / 2, timeTextY, axisTextPaint);
                    return;
                }
                // Same pattern as the constructor, so the times printed match the sample keys.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String dateStr = format.format(startTime);
                String dateStrArr[] = dateStr.split(" ");
                String hourMinStartTime = dateStrArr[1];
                float halfTextHeight = textHeight / 2;
                // Start and end times go above the plot and their dates just above the baseline;
                // substring(5, 10) of "yyyy-MM-dd HH:mm" is the MM-dd part.
                c.drawText(hourMinStartTime, startX2 - start_step / 2, startY + totalHeight / 2 * 0.2f - halfTextHeight, axisTextPaint);
                c.drawText(dateStr.substring(5, 10), startX2 - start_step - start_step / 4, startY3 - textHeight, axisTextPaint);

                dateStr = format.format(endTime);
                c.drawText(dateStr.split(" ")[1], endX2 - start_step / 2, startY + totalHeight / 2 * 0.2f - halfTextHeight, axisTextPaint);
                c.drawText(dateStr.substring(5, 10), start_step / 4 + endX2, startY3 - textHeight, axisTextPaint);


                // Dashed vertical lines mark the start and end edges from the baseline up to the
                // time labels.
                Path mPath = new Path();
                mPath.reset();
                mPath.moveTo(startX2, startY3);
                mPath.lineTo(startX2, startY + totalHeight / 2 * 0.2f);
                paintDashed.setPathEffect(new DashPathEffect(new float[]{10, 7}, 0));
                c.drawPath(mPath, paintDashed);

                mPath.reset();
                mPath.moveTo(endX2, startY3);
                mPath.lineTo(endX2, startY + totalHeight / 2 * 0.2f);
                paintDashed.setPathEffect(new DashPathEffect(new float[]{10, 7}, 0));
                c.drawPath(mPath, paintDashed);

                // lastType keeps the type of the last drawn block for the label spacing below.
                int lastType = -1;
                // endX2 equals the canvas width minus startX2, so this is the slot width between
                // the two edges; 54 slots over 972 px give 18 px per slot.
                unSpaceWidth = (c.getWidth() - startX2 * 2) / piecesOfBy10Minutes;
                for (int n = 0; n < scaleList.size(); n++) {
                    int day = scaleList.get(n);
                    float startInt = startX2 + day * unSpaceWidth;
                    // Hour ticks hang half a letter height below the baseline.
                    c.drawLine(startInt, startY3, startInt, startY3 + halfTextHeight, paint);
                }
                // Block heights by type: with totalHeight 400 and startY 100 the band starts at
                // 160 and drawUnit is 140, so deep blocks rise from the baseline at 300 to 160,
                // light ones to about 206.7 and awake ones to about 253.3. The awake-coloured
                // background has the awake height, so gap blocks (type -1), which get no
                // rectangle, show at awake height.
                float sleep_startY = startY + totalHeight / 2 * 0.3f;
                RectF round = new RectF();
                round.left = startX2;
                round.top = totalHeight / 2 * 0.7f * 2f / 3f + sleep_startY;
                round.right = endX2;
                round.bottom = startY3;
                c.drawRect(round, awakePaint);
                // lastStartTimes holds the x of the last time label, beginning at the start edge
                // that already carries the start time.
                float lastStartTimes = startX2;
                int prevType = -1;
                int cc = 0;
                for (int i = 0; i < datablocks.size(); i++) {
                    ArrayList<Integer> block = datablocks.get(i).sleepblock;
                    long sTimes = datablocks.get(i).startTime;
                    int type = datablocks.get(i).type;
                    RectF drawRect = new RectF();
                    // Slot numbers start at 1, so slot n begins n - 1 slot widths right of
                    // startX2, and a block spans as many slots as its list holds.
                    float curStart = (block.get(0) - 1) * unSpaceWidth + startX2;
                    float drawUnit = totalHeight / 2 * 0.7f;
                    float startDraw;
                    if (type == 30) {
                        drawUnit *= 2f;
                        startDraw = drawUnit / 3f + sleep_startY;
                    } else if (type != 10) {
                        startDraw = sleep_startY;
                    } else {
                        startDraw = drawUnit / 3f + sleep_startY;
                    }
                    drawRect.left = curStart;
                    drawRect.top = startDraw;
                    drawRect.right = drawRect.left + block.size() * unSpaceWidth;
                    drawRect.bottom = startY3;
                    if (type == 30) {
                        c.drawRect(drawRect, awakePaint);
                        lastType = 30;
                    } else if (type == 10) {
                        c.drawRect(drawRect, lightPaint);
                        lastType = 10;
                    } else if (type == 0) {
                        c.drawRect(drawRect, deepPaint);
                        lastType = 0;
                    }
                    // block start time label, skipped if too close to the previous label
                    if (prevType != -1) {
                        // The first block gets no label, since the start time is already shown;
                        // after it, cc == 0 seeds prevType. A later block gets its start time
                        // below the baseline only when it begins more than 1.5 label widths right
                        // of the last drawn label; otherwise curStart is reset so the distance
                        // keeps counting from that label.
                        if (curStart - lastStartTimes > start_step * 1.5) {
                            c.drawText(format.format(sTimes).split(" ")[1], curStart - start_step / 2, timeTextY, axisTextPaint);
                        } else {
                            curStart = lastStartTimes;
                        }
                        lastStartTimes = curStart;
                        prevType = lastType;
                    }
                    if (cc == 0) {
                        prevType = lastType;
                    }
                    cc++;
                }
            } else if (entity.chartPeriodType != 1 && entity.chartActivityType == 4) {
                // Bars are a third of the column spacing wide, two thirds for period 3, and
                // centred on the column.
                float divisionWidth = tempWidth / 3f;
                if (entity.chartPeriodType == 3) {
                    divisionWidth *= 2;
                }
                for (int i = 0; i < wSize; i++) {
                    String key = entity.wList.get(i);
                    SleepHistoryItem sleepItem = entity.mapSleep.get(key);

                    // The goal is rounded as in drawAxis, and heights are percentages of it: deep
                    // 9000 s and total 27000 s against 36000 give 25 and 75. Non-zero deep below 5
                    // is raised to 5, together with a total below 5, so short deep sleep stays
                    // visible.
                    int num_1 = Integer.parseInt(entity.chartGoal);
                    if (num_1 > 60 * 60) {
                        num_1 = (num_1 / (60 * 60) + 2) * 60 * 60;
                    }

                    int total;
                    int deep;
                    if (sleepItem != null) {
                        total = (sleepItem.getmExtremelyLight() + sleepItem.getmLight() + sleepItem.getmDeep()) * 100 / num_1;
                        deep = sleepItem.getmDeep() * 100 / num_1;
                        if (sleepItem.getmDeep() > 0 && deep < 5) {
                            deep = 5;
                            if (total < 5) {
                                total = 5;
                            }
                        }
                    } else {
                        deep = 0;
                        total = 0;
                    }

                    float pointX = startX + tempWidth * i;
                    float pointY = (float) (unitWidth - total * unitWidth / 100.0);
                    // Percentages over 100 are clipped at the top of the plot.
                    if (pointY < 0) {
                        pointY = 0;
                    }
                    RectF rf = new RectF();
                    rf.left = pointX - divisionWidth / 2;
                    rf.top = pointY + startY;
                    rf.right = pointX + divisionWidth / 2;
                    rf.bottom = startY + unitWidth;
                    // The total bar in the awake colour is drawn first and the deep bar over it
                    // from the same baseline.
                    c.drawRect(rf, awakePaint);

                    float pointYDeep = (float) (unitWidth - deep * unitWidth / 100.0);
                    if (pointYDeep < 0) {
                        pointYDeep = 0;
                    }
                    rf.left = pointX - divisionWidth / 2;
                    rf.top = pointYDeep + startY;
                    rf.right = pointX + divisionWidth / 2;
                    rf.bottom = startY + unitWidth;
                    c.drawRect(rf, deepPaint);
                }
            } else {
                // Percentage chart for the remaining types: each column's value becomes a
                // completion percentage, the points are joined by straight segments, and the area
                // is filled with a white-to-transparent gradient.
                float linY = -1;
                float lastX = -1;
                for (int i = 0; i < wSize; i++) {
                    String key = entity.wList.get(i);
                    SportHistoryItem item = entity.map.get(key);
                    SleepHistoryItem sleepItem = entity.mapSleep.get(key);
                    RectF rf = new RectF();

                    int num_1;
                    // Sleep durations are divided by a constant picked by period: 3600 for period
                    // 1, 3600 × 12 by default.
                    switch (entity.chartPeriodType) {
                        case 1:
                            num_1 = 3600;
                            break;
                        case 4:
                            num_1 = 3800 * 24 * 15;
                            break;
                        default:
                            num_1 = 3600 * 12;
                            break;
                    }
                    int completeValue;
                    switch (entity.chartActivityType) {
                        case 0:
                            // Type 0 averages the three goal rates with integer division.
                            completeValue = item == null ? 0 : (item.getStepGoalRate() + item.getDistanceGoalRate() + item.getCalorieGoalRate()) / 3;
                            break;

                        case 1: {
                            // Steps as a percentage of the goal: 7500 of 10000 gives 75. The goal
                            // must be a non-zero int, since integer division by 0 throws
                            // ArithmeticException.
                            int goal = Integer.parseInt(entity.chartGoal);
                            completeValue = item == null ? 0 : item.getStep() * 100 / goal;
                            break;
                        }

                        case 2:
                            completeValue = item == null ? 0 : item.getCalorie() * 100 / Integer.parseInt(entity.chartGoal);
                            break;

                        case 3:
                            if (item != null) {
                                int unitType = Integer.valueOf(IBraceletplusSQLiteHelper
                                        .getRunningData(BleFragmentActivity.iBraceletplusHelper,
                                                "DistanceUnit", "0")).intValue();
                                switch (unitType) {
                                    case 0:
                                        // Distance is in metres and the goal in whole kilometres:
                                        // 4200 m against 5 gives 420000 / 5000 = 84.
                                        completeValue = item.getDistance() * 100 / (Integer.parseInt(entity.chartGoal) * 1000);
                                        break;
                                    case 1:
                                        // Miles: metres are converted with KM2MILE before dividing
                                        // by the goal in thousands, and the float result is
                                        // truncated to an int percentage.
                                        completeValue = (int) (item.getDistance() * CommonAttributes.KM2MILE * 100f / (Integer.parseInt(entity.chartGoal) * 1000));
                                        break;
                                    default:
                                        completeValue = 0;
                                        break;

                                }
                            } else {
                                completeValue = 0;
                            }
                            break;
                        case 4:
                            // Type 4 leaves awake time out of the total.
                            completeValue = sleepItem == null ? 0 : (sleepItem.getmExtremelyLight() + sleepItem.getmLight() + sleepItem.getmDeep()) * 100 / num_1;
                            break;

                        case 5:
                            completeValue = sleepItem == null ? 0 : sleepItem.getmDeep() * 100 / num_1;
                            break;
                        case 6:
                            completeValue = sleepItem == null ? 0 : sleepItem.getmLight() * 100 / num_1;
                            break;

                        case 7:
                            completeValue = sleepItem == null ? 0 : sleepItem.getmExtremelyLight() * 100 / num_1;
                            break;

                        case 8:
                            completeValue = sleepItem == null ? 0 : sleepItem.getmAwake() * 100 / num_1;
                            break;
                        default:
                            completeValue = 0;
                            break;

                    }

                    float pointX = startX + tempWidth * i;
                    // Height from the percentage: 75 with a 200 px plot puts the point 50 px below
                    // startY, and values over 100 clip at startY.
                    float pointY = (float) (unitWidth - completeValue * unitWidth / 100.0);
                    if (pointY < 0) {
                        pointY = 0;
                    }
                    rf.left = pointX + 1;
                    rf.top = startY + pointY;
                    rf.right = rf.left + tempWidth - 1;
                    rf.bottom = startY + unitWidth;

                    // Tracks the highest point so the gradient's top colour starts there.
                    if (startY2 > startY + pointY) {
                        startY2 = startY + pointY;
                    }
                    // A zero value gets no dot but still joins the line at the baseline.
                    if (completeValue > 0) {
                        c.drawCircle(pointX, startY + pointY, 6, mWhitePointPaint);
                    }
                    if (lastX == -1) {
                        path.moveTo(pointX, startY + pointY);
                        linY = startY + pointY;
                    } else {
                        c.drawLine(lastX, linY, pointX, startY + pointY, paint);
                        path.lineTo(pointX, startY + pointY);
                        linY = startY + pointY;
                    }
                    lastX = pointX;
                }
                // close() joins the last point straight back to the first before the area is
                // filled.
                path.close();
                Paint gradientPaint = new Paint();
                int topColor = getResources().getColor(R.color.white);
                int bottomColor = getResources().getColor(R.color.white_transparent);
                gradientPaint.setShader(new LinearGradient(0, startY2, 0, startY + unitWidth, topColor, bottomColor,
                        Shader.TileMode.MIRROR));
                c.drawPath(path, gradientPaint);
            }
        }

        // Touch handling by type: 1 to 3 show a sport value, 4 and 5 a sleep summary, and 9, 10,
        // 12 and 13 a health reading; other types draw no marker.
        if (touchPos >= 0) {
            if (entity.chartActivityType != 9 && entity.chartActivityType != 13
                    && entity.chartActivityType != 10 && entity.chartActivityType != 12) {
                if (entity.chartActivityType != 1 && entity.chartActivityType != 2
                        && entity.chartActivityType != 3) {
                    if (entity.chartActivityType == 5 || entity.chartActivityType == 4) {
                        // The touch is clamped to the margins and rounded to the nearest column.
                        // With 40 px columns, a touch 70 px from startX gives pos 1 with 30 px
                        // left over, more than half a column, so pos becomes 2 and touchPos startX
                        // + 80.
                        if (touchPos < startX) {
                            touchPos = startX;
                        } else if (touchPos > c.getWidth() - startX) {
                            touchPos = c.getWidth() - startX;
                        }
                        // snap to the nearest column
                        int pos = (int) ((touchPos - startX) / tempWidth);
                        if (touchPos - startX - pos * tempWidth > tempWidth / 2) {
                            pos += 1;
                        }
                        touchPos = startX + pos * tempWidth;
                        String str = entity.wList.get(pos);
                        SleepHistoryItem sleepItem = entity.mapSleep.get(str);
                        // Items with a zero total get only a marker down to the baseline.
                        if (sleepItem != null && sleepItem.gettotal() != 0) {
                            int total = sleepItem.getmExtremelyLight() + sleepItem.getmLight() + sleepItem.getmDeep();
                            int deep = sleepItem.getmDeep();
                            String secondLine = "";
                            String firstLine;
                            if (entity.chartActivityType == 5) {
                                // Sleep stages are in seconds: type 5 shows deep seconds as
                                // minutes, and type 4 shows total and deep as hours and minutes,
                                // so 27000 s reads 7 h 30 min.
                                firstLine = sleepItem.getmDeep() / 60 + getResources().getString(R.string.min);
                            } else if (entity.chartActivityType == 4) {
                                firstLine = getResources().getString(R.string.sleep) + " " + total / 3600
                                        + getResources().getString(R.string.sleep_hour) + total % 3600 / 60
                                        + getResources().getString(R.string.min);
                                secondLine = getResources().getString(R.string.sleep_deep) + ": " + deep / 3600
                                        + getResources().getString(R.string.sleep_hour) + deep % 3600 / 60
                                        + getResources().getString(R.string.min);
                            } else {
                                firstLine = "";
                            }
                            Rect rect = new Rect();
                            averagePaint.getTextBounds("0", 0, "0".length(), rect);
                            int mTextHeight = rect.height();
                            float txtWidth = getTextWidth(averagePaint, firstLine);
                            float secondWidth = getTextWidth(averagePaint, secondLine);
                            if (txtWidth < secondWidth) {
                                txtWidth = secondWidth;
                            }
                            // The text box is centred on the marker but kept one letter height
                            // inside the margins; the wider of the two lines sets its width.
                            float txtX = touchPos - txtWidth / 2;
                            if (touchPos < startX + txtWidth / 2 + mTextHeight) {
                                txtX = startX + mTextHeight;
                            } else if (touchPos > c.getWidth() - startX - mTextHeight - txtWidth / 2) {
                                txtX = c.getWidth() - startX - txtWidth - mTextHeight;
                            }
                            RectF rf = new RectF();
                            rf.left = txtX - mTextHeight;
                            rf.top = startY - 3.5f * mTextHeight;
                            rf.right = txtWidth + txtX + mTextHeight;
                            rf.bottom = startY;
                            c.drawRoundRect(rf, 5, 5, touchSleepPaint);
                            c.drawText(firstLine, txtX, startY - 0.5f * mTextHeight - mTextHeight * 1.5f, averagePaint);
                            c.drawText(secondLine, txtX, startY - 0.5f * mTextHeight, averagePaint);
                            // The marker stops at the top of the bar: a total of 27000 against a
                            // rounded goal of 36000 is 75 %, so percent is 25 and the line ends a
                            // quarter of the plot height below startY.
                            int goal = Integer.parseInt(entity.chartGoal);
                            int percent = 100 - total * 100 / (goal > 3600 ? (goal / 3600 + 2) * 3600 : goal);
                            c.drawLine(touchPos, startY, touchPos, unitWidth * percent / 100f + startY, touchPaintLine);
                        } else {
                            c.drawLine(touchPos, startY, touchPos, unitWidth + startY, touchPaintLine);
                        }
                    }
                } else {
                    if (touchPos < startX) {
                        touchPos = startX;
                    } else if (touchPos > c.getWidth() - startX) {
                        touchPos = c.getWidth() - startX;
                    }
                    int pos = (int) ((touchPos - startX) / tempWidth);
                    if (touchPos - startX - pos * tempWidth > tempWidth / 2) {
                        pos += 1;
                    }
                    touchPos = startX + pos * tempWidth;
                    if (pos != -1) {
                        String str = entity.wList.get(pos);
                        SportHistoryItem item = entity.map.get(str);
                        String txt2;
                        if (item.getStep() == 0) {
                            // no steps here: move to the next column that has steps
                            txt2 = "";
                            // A column without steps moves the marker to the next column with
                            // steps, stopping before the last column; if none has steps, item
                            // keeps 0 steps and no box is drawn. The items of the columns visited
                            // must be non-null.
                            for (int i = pos + 1; i < wSize - 1; i++) {
                                item = entity.map.get(entity.wList.get(i));
                                if (item.getStep() != 0) {
                                    txt2 = String.valueOf(item.getStep()) + getResources().getString(R.string.step_unit);
                                    touchPos = startX + i * tempWidth;
                                    break;
                                }
                            }
                        } else {
                            txt2 = String.valueOf(item.getStep()) + getResources().getString(R.string.step_unit);
                        }
                        if (item.getStep() != 0) {
                            // The text is rebuilt for the chart's measure; only types 1 to 3 reach
                            // this point, and distance is shown as the raw stored value with the
                            // distance_unit string.
                            switch (entity.chartActivityType) {
                                case 1:
                                    txt2 = String.valueOf(item.getStep()) + getResources().getString(R.string.step_unit);
                                    break;
                                case 2:
                                    txt2 = String.valueOf(item.getCalorie()) + getResources().getString(R.string.calorie_unit);
                                    break;
                                case 3:
                                    txt2 = String.valueOf(item.getDistance()) + getResources().getString(R.string.distance_unit);
                                    break;
                            }
                            Rect rect = new Rect();
                            touchTextPaint.getTextBounds("0", 0, "0".length(), rect);
                            int mTextHeight = rect.height();
                            // touchTextPaint both measures and draws the text, so the box width
                            // matches what appears.
                            float txtWidth = getTextWidth(touchTextPaint, txt2);
                            RectF rf = new RectF();
                            // The box is one letter height wider than the text and two letter
                            // heights tall, ends at startY, and is shifted left or right to stay
                            // between the margins.
                            rf.left = touchPos - txtWidth / 2 - mTextHeight * 0.5f;
                            rf.top = startY - mTextHeight * 2f;
                            rf.right = touchPos + txtWidth / 2 + mTextHeight * 0.5f;
                            rf.bottom = startY;
                            if (rf.right > c.getWidth() - startX) {
                                rf.right = c.getWidth() - startX;
                                rf.left = c.getWidth() - startX - mTextHeight - txtWidth;
                            }
                            if (rf.left < startX) {
                                rf.left = startX;
                                rf.right = startX + mTextHeight + txtWidth;
                            }
                            c.drawRoundRect(rf, 5, 5, touchSleepPaint);
                            c.drawText(txt2, rf.left + mTextHeight * 0.5f, rf.bottom - mTextHeight * 0.5f, touchTextPaint);
                        }
                    }
                    // The marker runs from startY to the baseline even when no box is shown.
                    c.drawLine(touchPos, startY, touchPos, totalHeight / 2 + startY, touchPaintLine);
                }
            } else {
                if (entity.chartPeriodType != 1) {
                    // Multi-day health tooltips for periods 2 to 4 show the maximum on one line
                    // and the minimum on the next; blood pressure's minimum is getMinshrinkvalue
                    // and temperature is divided by 10.
                    if (entity.chartPeriodType == 2 ||
                            entity.chartPeriodType == 3 ||
                            entity.chartPeriodType == 4) {
                        if (touchPos < startX) {
                            touchPos = startX;
                        } else if (touchPos > c.getWidth() - startX) {
                            touchPos = c.getWidth() - startX;
                        }

                        Rect rect = new Rect();
                        averagePaint.getTextBounds("0", 0, "0".length(), rect);
                        int mTextHeight = rect.height();
                        int pos = (int) ((touchPos - startX) / tempWidth);
                        if (touchPos - startX - pos * tempWidth > tempWidth / 2) {
                            pos += 1;
                        }
                        touchPos = startX + pos * tempWidth;
                        String str = entity.wList.get(pos);
                        HealthHistoryItem item = entity.mapHealth.get(str);

                        if (item != null) {
                            Integer.parseInt(chartGoal);
                            String day;
                            String dayValue;
                            if (entity.chartActivityType == 9) {
                                day = getResources().getString(R.string.Chart_Max_Heart) + item.getMaxData();
                                dayValue = getResources().getString(R.string.Chart_Min_Heart) + item.getMinData();
                            } else if (entity.chartActivityType == 13) {
                                day = getResources().getString(R.string.Chart_Max_bloodOxygen) + item.getMaxData();
                                dayValue = getResources().getString(R.string.Chart_Min_bloodOxygen) + item.getMinData();
                            } else if (entity.chartActivityType == 12) {
                                day = getResources().getString(R.string.Chart_Max_Blood) + item.getMaxData();
                                dayValue = getResources().getString(R.string.Chart_Min_Blood) + item.getMinshrinkvalue();
                            } else if (entity.chartActivityType == 10) {
                                day = getResources().getString(R.string.Chart_Max_Temperature) + item.getMaxData() / 10f;
                                dayValue = getResources().getString(R.string.Chart_Min_Temperature) + item.getMinData() / 10f;
                            } else {
                                day = "";
                                dayValue = "";
                            }

                            // The box width is taken from the first line only.
                            float txtWidth = getTextWidth(averagePaint, day);
                            RectF rf = new RectF();
                            rf.left = touchPos - txtWidth / 2 - mTextHeight * 0.5f;
                            rf.top = startY - 3.5f * mTextHeight;
                            rf.right = touchPos + txtWidth / 2 + mTextHeight * 0.5f;
                            rf.bottom = startY;

                            if (rf.right > c.getWidth() - startX) {
                                rf.right = c.getWidth() - startX;
                                rf.left = c.getWidth() - startX - mTextHeight - txtWidth;
                            }
                            if (rf.left < startX) {
                                rf.left = startX;
                                rf.right = startX + mTextHeight + txtWidth;
                            }
                            c.drawRoundRect(rf, 5, 5, touchSleepPaint);
                            c.drawText(day, rf.left + mTextHeight * 0.5f, rf.bottom - mTextHeight * 2, averagePaint);
                            c.drawText(dayValue, rf.left + mTextHeight * 0.5f, rf.bottom - mTextHeight * 0.5f, averagePaint);
                        }
                    }
                } else {
                    // Single-day health: selectedIndex becomes a minute of the day. The first
                    // column maps to minute 0; past it, minutes count from column 1 at
                    // unSpaceWidth each, so with 60 px columns a touch 150 px from startX gives
                    // (150 - 60) / 1 = minute 90, shown as 01:30.
                    if (touchPos < startX) {
                        touchPos = startX;
                    } else if (touchPos > c.getWidth() - startX) {
                        touchPos = c.getWidth() - startX;
                    }

                    // minute index of the day
                    int selectedIndex = (int) ((touchPos - startX) / tempWidth);
                    if (selectedIndex >= 1) {
                        selectedIndex = (int) ((touchPos - startX - tempWidth) / unSpaceWidth);
                    }
                    // -1 is never produced here, since a clamped touch gives 0 or more. Indices
                    // past the last hourly column get no tooltip.
                    if (selectedIndex != -1 && selectedIndex < (wSize - 1) * 60) {
                        Rect rect = new Rect();
                        touchPaint.getTextBounds("A", 0, "A".length(), rect);
                        int mTextHeight = rect.height();
                        // A minute without a reading jumps to the next minute with one, up to
                        // 1439, and moves the marker there; with none found the average stays 0
                        // and no box is drawn.
                        HealthHistoryItem item = entity.mapHealth.get(selectedIndex + ",true");
                        int avgData;
                        int maxData;
                        int minData;
                        if (item == null) {
                            avgData = 0;
                            maxData = 0;
                            minData = 0;
                            for (int i = selectedIndex + 1; i < 1440; i++) {
                                item = entity.mapHealth.get(i + ",true");
                                if (item != null) {
                                    avgData = (int) item.getAvgData();
                                    maxData = (int) item.getMaxData();
                                    minData = (int) item.getMinshrinkvalue();
                                    touchPos = startX + tempWidth + i * unSpaceWidth;
                                    selectedIndex = i;
                                    break;
                                }
                            }
                        } else {
                            avgData = (int) item.getAvgData();
                            maxData = (int) item.getMaxData();
                            minData = (int) item.getMinshrinkvalue();
                        }

                        // A box needs a non-zero average; its text is the minute as HH:mm followed
                        // by the reading, with one decimal for temperature and maximum/minimum for
                        // blood pressure.
                        if (avgData != 0) {
                            String txt2;
                            switch (entity.chartActivityType) {
                                case 9:
                                    // String.format pads hour and minute to two digits, so minute
                                    // 75 prints as "01:15".
                                    txt2 = String.format("%1$02d:%2$02d", selectedIndex / 60, selectedIndex % 60) + " " + avgData;
                                    break;

                                case 10:
                                    txt2 = String.format("%1$02d:%2$02d", selectedIndex / 60, selectedIndex % 60) + " " + decimalFormat.format(avgData * 0.1);
                                    break;

                                case 12:
                                    txt2 = String.format("%1$02d:%2$02d", selectedIndex / 60, selectedIndex % 60) + " " + maxData + "/" + minData;
                                    break;
                                case 13:
                                    txt2 = String.format("%1$02d:%2$02d", selectedIndex / 60, selectedIndex % 60) + " " + avgData;
                                    break;
                                default:
                                    txt2 = "";
                                    break;
                            }
                            float txtWidth = getTextWidth(touchTextPaint, txt2);
                            RectF rf = new RectF();
                            rf.left = touchPos - txtWidth / 2 - mTextHeight * 0.5f;
                            rf.top = startY - mTextHeight * 2f;
                            rf.right = touchPos + txtWidth / 2 + mTextHeight * 0.5f;
                            rf.bottom = startY;

                            if (rf.right > c.getWidth() - startX) {
                                rf.right = c.getWidth() - startX;
                                rf.left = c.getWidth() - startX - mTextHeight - txtWidth;
                            }
                            if (rf.left < startX) {
                                rf.left = startX;
                                rf.right = startX + mTextHeight + txtWidth;
                            }
                            c.drawRoundRect(rf, 5, 5, touchSleepPaint);
                            c.drawText(txt2, rf.left + mTextHeight * 0.5f, rf.bottom - mTextHeight * 0.5f, touchTextPaint);
                        }
                    }
                }
                // The marker is drawn for every health chart, with or without a box.
                c.drawLine(touchPos, startY, touchPos, totalHeight / 2 + startY, touchPaintLine);
            }
        }
    }

    /**
     * Stores a raw x in view pixels; a negative value hides the marker, and drawChart replaces the
     * stored value with the snapped position when it draws.
     */
    public void setTouchPos(float touchPos) {
        this.touchPos = touchPos;
    }

    /**
     * Width comes from the parent's spec; the height is totalHeight, since MeasureSpec.getSize
     * only masks off the mode bits and a plain pixel count passes through unchanged.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize((int) totalHeight);
        setMeasuredDimension(widthSpecSize, heightSpecSize);

    }

    /**
     * Axis first, then the chart, so bars, lines and the tooltip are drawn over the grid.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawAxis(canvas);
        drawChart(canvas);
    }

    /**
     * One run of consecutive slots with the same sleep type: sleepblock holds its 1-based slot
     * numbers, startTime and endTime its bounds in milliseconds, and type is 0, 10 or 30, or -1
     * for a gap with no samples. When a run is extended, the new instance keeps the same slot
     * list.
     */
    private class sleepDatablock {
        private ArrayList<Integer> sleepblock;
        private long startTime;
        private long endTime;
        private int type;

        private sleepDatablock(ArrayList<Integer> sleepblock, long startTime, long endTime, int type) {
            this.sleepblock = sleepblock;
            this.startTime = startTime;
            this.endTime = endTime;
            this.type = type;
        }
    }
}
