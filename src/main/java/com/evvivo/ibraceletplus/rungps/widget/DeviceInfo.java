/*
 * Converts dp to pixels by density, rounding half up: 3dp at density 1.5 gives 5.
 */
package com.evvivo.ibraceletplus.rungps.widget;

import android.content.Context;

public class DeviceInfo {

	// dp 转为像素
	public static int DipToPixels(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
