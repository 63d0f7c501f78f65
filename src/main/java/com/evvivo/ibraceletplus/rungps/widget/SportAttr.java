/*
 * Defines three boxed Integer constants, 1 to 3, used as sport-type flags.
 */
package com.evvivo.ibraceletplus.rungps.widget;

public class SportAttr {
    public static final Integer SPORT_FLAG_STEP = 1;
    public static final Integer SPORT_FLAG_DISTANCE = 2;
    public static final Integer SPORT_FLAG_CALORIE = 3;
}
