/*
 * Holds one day of sport data: step, distance and calorie totals, a date string, and a rate and
 * goal rate for each measure that start at zero until set. Three helpers derive display values
 * from the date string: the text before the first space, a month-day form, and a weekday value
 * passed through SysUtils. Each helper catches any exception and falls back to an empty string or
 * -1, so a parse failure never reaches the caller.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SportHistoryItem {
    private int step;
    private int distance;
    private int calorie;
    private String addDate;

    private int stepRate;
    private int distanceRate;
    private int calorieRate;
    private int stepGoalRate;
    private int distanceGoalRate;
    private int calorieGoalRate;
    public SportHistoryItem(int step, int distance, int calorie, String addDate) {
        setStep(step);
        setDistance(distance);
        setCalorie(calorie);
        setAddDate(addDate);
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getStepRate() {
        return stepRate;
    }

    public void setStepRate(int stepRate) {
        this.stepRate = stepRate;
    }

    public int getDistanceRate() {
        return distanceRate;
    }

    public void setDistanceRate(int distanceRate) {
        this.distanceRate = distanceRate;
    }

    public int getCalorieRate() {
        return calorieRate;
    }

    public void setCalorieRate(int calorieRate) {
        this.calorieRate = calorieRate;
    }

    public int getStepGoalRate() {
        return stepGoalRate;
    }

    public void setStepGoalRate(int stepGoalRate) {
        this.stepGoalRate = stepGoalRate;
    }

    public int getDistanceGoalRate() {
        return distanceGoalRate;
    }

    public void setDistanceGoalRate(int distanceGoalRate) {
        this.distanceGoalRate = distanceGoalRate;
    }

    public int getCalorieGoalRate() {
        return calorieGoalRate;
    }

    public void setCalorieGoalRate(int calorieGoalRate) {
        this.calorieGoalRate = calorieGoalRate;
    }

    public String getAddDate() {
        return addDate;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }

    /**
     * Splits on spaces and keeps the first piece, so a date and a time separated by a space yield
     * just the date. A value without a space comes back whole, and null or empty gives an empty
     * string.
     */
    public String getAddDateFormatYYMMDD(){
        String adddateTimeString ="";
        try {
            if(null!=addDate&&addDate.length()>0){
                String[] eventTime = addDate.split(" ");
                adddateTimeString = eventTime[0];
            }
        }catch (Exception e){
        }
        return adddateTimeString;
    }

    public String getAddDateFormatMMDD(){
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);
            // Parsing with a ParsePosition reads only the leading yyyy-MM-dd part and ignores any
            // text after it. If that part does not parse, the result is null, the format call
            // below fails into the catch, and an empty string is returned.
            Date strtodate = simpleDateFormat.parse(addDate, pos);
            SimpleDateFormat sdf= new SimpleDateFormat("MM-dd");
            String dstr=sdf.format(strtodate);
            return dstr;
        }catch (Exception e){
        }
        return "";
    }

    public int getAddDateFormatDayOfWeek(){
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);
            Date strtodate = simpleDateFormat.parse(addDate, pos);
            Calendar c = Calendar.getInstance();
            c.setTime(strtodate);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week-1 passes 0 to 6.
            // Friday, for example, is 6 and passes 5.
            int week = c.get(Calendar.DAY_OF_WEEK);
            return SysUtils.getWeekDes(week-1);
        }catch (Exception e){
        }
        return -1;
    }
}
