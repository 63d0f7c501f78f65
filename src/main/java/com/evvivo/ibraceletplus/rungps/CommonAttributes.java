/*
 * Shared constants for the whole app: metric-to-imperial factors, calorie coefficients, unit and
 * logging flags, the map path width, the band's Bluetooth name in update mode, and the package
 * names of apps whose notifications go to the band. Every value here is final except
 * NORDIC_OTA_NAME, which stays writable so that a scan can replace it.
 */
package com.evvivo.ibraceletplus.rungps;

public class CommonAttributes {

	// 单位换算：公制值乘以系数得到英制值
	public static final float KM2MILE = 0.6213712f;
	/**
	 * Worked example: a 170 cm stride setting times 0.3937008 gives about 66.9 inches.
	 */
	public static final float CM2INCH = 0.3937008f;
	/**
	 * Worked example: 60 kg times 2.2046226 gives about 132.3 lb.
	 */
	public static final float KG2LB = 2.2046226f;

	// 卡路里系数：千卡 = 体重(kg) x 距离(km) x 系数；步行 0.8214，跑步 1.036
	public static final float CALORIEQUOTE = 0.8214f;
	/**
	 * Worked example with the formula above: 60 kg over 5 km of running gives 60 x 5 x 1.036 =
	 * 310.8 kcal, and the same walk gives about 246.4 kcal.
	 */
	public static final float RUNNINGCALORIEQUOTE = 1.036f;

	// 步幅、体重按公制保存，0 表示计算卡路里前不再换算
	public static final int ble_type = 0;

	// 地图路线宽度(dp)
	public static final int RUNNING_PATH_WIDTH = 4;

	// 1 = 把日志写到 /rungps/log/
	public static final int SAVE_LOG = 0;
	/**
	 * Each of these package names is compared as an exact string.
	 */
	public static final int SAVE_NLS_LOG = 0;

	// 手环进入升级模式后的蓝牙名称，扫描到升级名称时更新
	public static String NORDIC_OTA_NAME = "DfuTarg";

	// 推送到手环的应用通知
	public static final String NOTIFICATION_PACKAGE_WECHAT = "com.tencent.mm";
	public static final String NOTIFICATION_PACKAGE_MOBILEQQ = "com.tencent.mobileqq";
	public static final String NOTIFICATION_PACKAGE_FACEBOOK = "com.facebook.katana";
	public static final String NOTIFICATION_PACKAGE_TWITTER = "com.twitter.android";
	public static final String NOTIFICATION_PACKAGE_LINE = "jp.naver.line.android";
	public static final String NOTIFICATION_PACKAGE_WHATSAPP = "com.whatsapp";
	public static final String NOTIFICATION_PACKAGE_SKYPE = "com.skype.raider";
	public static final String NOTIFICATION_PACKAGE_INSTAGRAM = "com.instagram.android";
	public static final String NOTIFICATION_PACKAGE_SNAPCHAT = "com.snapchat.android";
	public static final String NOTIFICATION_PACKAGE_LINKEDIN = "com.linkedin.android";
	public static final String NOTIFICATION_PACKAGE_EMAIL = "com.google.android.gm";
}
