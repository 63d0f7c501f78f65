/*
 * Holds one sleep record as four stage amounts (awake, extremely light, light, deep), each with a
 * rate and a goal rate. The constructor sets only the four amounts, so rates and goal rates start
 * at zero and are filled through setters. gettotal and gettotalGoalRate each sum the four stages.
 * add folds another record's amounts and rates into this one, which lets callers build a combined
 * total from several records.
 */
package com.evvivo.ibraceletplus.rungps.utils;

public class SleepHistoryItem {
    private int mAwake;//醒来的
    private int mLight;//浅睡的
    private int mDeep;//深度睡眠的
    private int mAwakeRate;//醒来的
    private int mLightRate;//浅睡比率
    private int mDeepRate;//深度睡眠比率
    private int mAwakeGoalRate;//醒来的
    private int mLightGoalRate;//浅睡比率
    private int mDeepGoalRate;//深度睡眠比率
    private int mExtremelyLight;
    private int mExtremelyLightGoalRate;
    private int mExtremelyLightRate;
    /**
     * Arguments come in the order awake, extremely light, light, deep, which is not the field
     * order.
     */
    public SleepHistoryItem(int awake,int mExtremely_light, int light,int deep) {
        this.mAwake=awake;
        setmExtremelyLight(mExtremely_light);
        this.mLight=light;
        this.mDeep=deep;
    }
    /**
     * Sums the four stage amounts, for example 10 + 20 + 30 + 40 = 100. Rates are not included.
     */
    public int gettotal(){
        return mAwake + mExtremelyLight + mLight +mDeep;
    }
    /**
     * Sums the four stage goal rates.
     */
    public int gettotalGoalRate(){
        return mAwakeGoalRate+mExtremelyLightGoalRate +mLightGoalRate +mDeepGoalRate;
    }
    public int getmAwake() {
        return mAwake;
    }

    public void setmAwake(int mAwake) {
        this.mAwake = mAwake;
    }

    public int getmLight() {
        return mLight;
    }

    public void setmLight(int mLight) {
        this.mLight = mLight;
    }

    public int getmDeep() {
        return mDeep;
    }

    public void setmDeep(int mDeep) {
        this.mDeep = mDeep;
    }
    /**
     * Adds to the current awake amount rather than replacing it, so repeated calls accumulate.
     * addLight and addDeep below work the same way.
     */
    public void addAwake(int awake) {
        this.mAwake+=awake;
    }
    public void addLight(int light) {
        this.mLight+=light;
    }
    public void addDeep(int deep) {
        this.mDeep+=deep;
    }
    /**
     * Adds the other record's four amounts and four rates into this one and leaves the goal rates
     * as they are. For example, awake 5 plus awake 3 gives 8. Each sum is a plain int addition.
     */
    public void add(SleepHistoryItem item){
        this.mAwake+=item.getmAwake();
        this.mExtremelyLight+=item.getmExtremelyLight();
        this.mLight+=item.getmLight();
        this.mDeep+=item.getmDeep();
        this.mAwakeRate+=item.getmAwakeRate();
        this.mExtremelyLightRate+=item.getmExtremelyLightRate();
        this.mLightRate+=item.getmLightRate();
        this.mDeepRate+=item.getmDeepRate();
    }
    public int getmAwakeRate() {
        return mAwakeRate;
    }

    public void setmAwakeRate(int mAwakeRate) {
        this.mAwakeRate = mAwakeRate;
    }

    public int getmLightRate() {
        return mLightRate;
    }

    public void setmLightRate(int mLightRate) {
        this.mLightRate = mLightRate;
    }

    public int getmDeepRate() {
        return mDeepRate;
    }

    public void setmDeepRate(int mDeepRate) {
        this.mDeepRate = mDeepRate;
    }

    public int getmAwakeGoalRate() {
        return mAwakeGoalRate;
    }

    public void setmAwakeGoalRate(int mAwakeGoalRate) {
        this.mAwakeGoalRate = mAwakeGoalRate;
    }

    public int getmLightGoalRate() {
        return mLightGoalRate;
    }

    public void setmLightGoalRate(int mLightGoalRate) {
        this.mLightGoalRate = mLightGoalRate;
    }

    public int getmDeepGoalRate() {
        return mDeepGoalRate;
    }

    public void setmDeepGoalRate(int mDeepGoalRate) {
        this.mDeepGoalRate = mDeepGoalRate;
    }

    public int getmExtremelyLight() {
        return mExtremelyLight;
    }

    public void setmExtremelyLight(int mExtremelyLight) {
        this.mExtremelyLight = mExtremelyLight;
    }

    public int getmExtremelyLightGoalRate() {
        return mExtremelyLightGoalRate;
    }

    public void setmExtremelyLightGoalRate(int mExtremelyLightGoalRate) {
        this.mExtremelyLightGoalRate = mExtremelyLightGoalRate;
    }

    public int getmExtremelyLightRate() {
        return mExtremelyLightRate;
    }

    public void setmExtremelyLightRate(int mExtremelyLightRate) {
        this.mExtremelyLightRate = mExtremelyLightRate;
    }
}
