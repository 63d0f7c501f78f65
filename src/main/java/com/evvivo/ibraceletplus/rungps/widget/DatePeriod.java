/*
 * Holds a begin and an end date as two strings with plain getters and setters; nothing checks
 * their format or that begin comes first.
 */
package com.evvivo.ibraceletplus.rungps.widget;

/**
 * 表示一个时间区间的类
 */
public class DatePeriod {
    private String mBeginDate;
    private String mEndDate;

    public String getmBeginDate() {
        return mBeginDate;
    }

    public void setmBeginDate(String beginDate) {
        this.mBeginDate = beginDate;
    }

    public String getmEndDate() {
        return mEndDate;
    }

    public void setmEndDate(String mEndDate) {
        this.mEndDate = mEndDate;
    }

}
