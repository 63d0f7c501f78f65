package com.evvivo.ibraceletplus.rungps.widget;

import com.evvivo.ibraceletplus.rungps.utils.SleepHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryItem;

import java.util.HashMap;
import java.util.List;

/**
 * 图表绘图数据
 */
public class ChartEntity {
	public String theDay;//代表哪一天，比如yyyyMMdd
	public int chartActivityType;//运动图的步数，杂乱无章的那张图表
	public int chartPeriodType;//当前图表代表日、周还是月周期
	public int row_weight = 0;//x轴柱形图的宽度
	public int padding_weight = 0;//柱子间距
	public int startX = 30; //X轴 开始点
	public int startY;//Y轴 开始点
	public int row_height = 0;//Y轴 柱形图高度
	public int padding_height = 12;//每刻度之间的浮动值
	public int scale; //倍数
	public int scale2; //倍数2
	public List<String> wList; //X轴 尺寸
	public List<String> hList; //Y轴 尺寸
	public HashMap<String, SportHistoryItem> map;//装有运动历史DB数据，无数据的项，也用0が補充
	/**
	 * Callers must null-check entries of mapSleep, unlike map, where missing days hold zero items.
	 */
	public HashMap<String, SleepHistoryItem> mapSleep;//装有睡眠的历史DB数据，无数据的项，是null值，没法像运动那样用0补充
}
