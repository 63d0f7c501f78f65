/*
 * Describes one sleep segment as an integer type, a start and a period, each with its own getter
 * and setter.
 */
package com.evvivo.ibraceletplus.rungps.utils;

public class SleepItemEx {
    private int mType;
    private int mStart;
    private int mPeriod;
    /**
     * Parameters come in the order start, period, type, which is not the field order.
     */
    public SleepItemEx(int start, int mPeriod, int mType) {
        setmType(mType);
        setmStart(start);
        setmPeriod(mPeriod);
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public int getmStart() {
        return mStart;
    }

    public void setmStart(int mStart) {
        this.mStart = mStart;
    }

    public int getmPeriod() {
        return mPeriod;
    }

    public void setmPeriod(int mPeriod) {
        this.mPeriod = mPeriod;
    }
}
