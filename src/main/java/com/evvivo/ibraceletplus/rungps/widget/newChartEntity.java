/*
 * Carries chart settings and data in public fields: period and activity type, text labels, row and
 * padding sizes, axis label lists and maps keyed by string to sport, health and sleep history
 * items.
 */
package com.evvivo.ibraceletplus.rungps.widget;

import com.evvivo.ibraceletplus.rungps.utils.HealthHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SleepHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryItem;

import java.util.HashMap;
import java.util.List;

public class newChartEntity {
    public int chartPeriodType;
    public int chartActivityType;
    public String title;
    public String chartGoal;
    public String averageData;
    public String lastDataTime;
    public String lastDataValue;
    public int C_height;
    public int row_height = 0;
    public int padding_height = 12;
    public int row_weight = 0;
    public int padding_weight = 0;
    public List<String> hList;
    public List<String> wList;
    public HashMap<String, SportHistoryItem> map;
    public HashMap<String, HealthHistoryItem> mapHealth;
    public HashMap<String, SleepHistoryItem> mapSleep;
    public HashMap<String, SportHistoryItem> mapSleepDay;
    public int measureUnite;
    public int scale;
    public int scale2;
    public String theDay;
    public int startX = 30;
    public int startY;

    /**
     * Takes a title but assigns nothing, so every field keeps its default until set directly.
     */
    public newChartEntity(String title) {

    }
}
