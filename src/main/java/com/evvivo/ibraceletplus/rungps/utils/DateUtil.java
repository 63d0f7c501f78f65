/*
 * Time-text helpers: one turns seconds into a clock string through SysUtils, and the other formats
 * a millisecond timestamp.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 将时间秒数转化为00:00:00格式
	 */
	public static String getTime(long timeInSecond) {
		return SysUtils.getTime(timeInSecond);
	}

	/**
	 * 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatTime(long timeInMillis) {
		// Uses the default time zone, so 0 ms in a UTC zone gives 1970-01-01 00:00:00.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeInMillis));
	}
}
