/*
 * Pairs an integer type with a float angle for one sleep sample. The constructor sets both, and
 * setters can change them later.
 */
package com.evvivo.ibraceletplus.rungps.utils;

public class SleepItem {
    private int mType;//类型
    private float mAngle;//角度
    public SleepItem(int type,float angle) {
        setmType(type);
        setmAngle(angle);
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public float getmAngle() {
        return mAngle;
    }

    public void setmAngle(float mAngle) {
        this.mAngle = mAngle;
    }
}
