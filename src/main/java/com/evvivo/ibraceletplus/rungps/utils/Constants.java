package com.evvivo.ibraceletplus.rungps.utils;

/**
 * 按固件里的产品型号（版本号第 4~7 位，如 W4S_、W6__、W6SB、W7S_、W10A）决定支持的功能。
 * 型号 = "W" + 系列号 + 可选的 "S"（带血压等传感器）+ 子型号 A/B/C，不足 4 位用 "_" 补齐。
 */
public class Constants {

	// 调试用：点标题可以手动切换固件型号，正式版必须为 false
	public static final boolean bDebug = false;

	// 同步分四段（历史、离线、GPS、运动），W7 系列起的手环才有 GPS 和运动记录
	public static boolean bSync(String plan) {
		// W7S_ and W10A get all four sync parts. W6SB gets none of GPS or exercise.
		return series(plan) >= 7;
	}

	// 普通手环：没有睡眠、体温、血压、血氧
	public static boolean bNormal(String plan) {
		// W6__ and W10A count as normal, W6SB does not, and a plan that is not a W model never
		// does.
		return series(plan) > 0 && plan.indexOf('S') < 0;
	}

	// 可在手环上添加运动模式，W7 系列起支持
	public static boolean bExercise(String plan) {
		return series(plan) >= 7;
	}

	// 型号里的系列号，如 W6SB -> 6，W10A -> 10；不是 W 型号时为 0
	private static int series(String plan) {
		if (plan == null || !plan.startsWith("W")) {
			return 0;
		}
		int i = 1;
		while (i < plan.length() && Character.isDigit(plan.charAt(i))) {
			i++;
		}
		// For W10A the digits run from 1 to 2, giving 10. "W" alone or "WX" gives 0.
		return i > 1 ? Integer.parseInt(plan.substring(1, i)) : 0;
	}
}
