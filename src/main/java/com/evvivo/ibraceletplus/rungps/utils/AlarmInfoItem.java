/*
 * Mutable holder for one alarm row. The constructor copies its eighteen arguments, in the same
 * order as the fields, into public fields that screens edit directly before writing them back.
 * Which fields matter depends on type: the drink screen uses hour, minute, repeatHour and
 * repeatTimes, while the sleep screen uses the start and end pairs.
 */
package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One row of alarm_info.
 */
public class AlarmInfoItem {

		// type 列: 喝水提醒、自动睡眠
		public static final int	TYPE_DRINK = 1, TYPE_SLEEP = 2;

		public long		alarmId;
		/**
		 * 1 means on and 0 means off in both screens.
		 */
		public int			enable;
		public String     name;
		public String     fireday;
		public int			hour;
		public int			minute;
		public int			starthour;
		public int			startminute;
		public int			endhour;
		public int			endminute;
		/**
		 * The drink screen reads the interval as repeatHour*60 + repeatTimes minutes. For example,
		 * 2 and 0 mean 120 minutes.
		 */
		public int			repeatHour;
		public int			repeatTimes;
		public int			weekly;
		public int			type;
		public int			subtype;
		public int			snooze;
		public int			snoozeRepeat;
		public int			repeatSchedule;

		/**
		 * Positional arguments: in the drink default, the fifth and sixth values (9, 0) are hour
		 * and minute, and the eleventh (1) is repeatHour.
		 */
		public AlarmInfoItem(long alarmId, int enable, String name, String fireday, int hour, int minute,
				int starthour, int startminute, int endhour, int endminute, int repeatHour, int repeatTimes,
				int weekly, int type, int subtype, int snooze, int snoozeRepeat, int repeatSchedule){
			this.alarmId			= alarmId;
			this.enable			= enable;
			this.name				= name;
			this.fireday			= fireday;
			this.hour				= hour;
			this.minute			= minute;
			this.starthour		= starthour;
			this.startminute		= startminute;
			this.endhour			= endhour;
			this.endminute		= endminute;
			this.repeatHour		= repeatHour;
			this.repeatTimes		= repeatTimes;
			this.weekly			= weekly;
			this.type				= type;
			this.subtype			= subtype;
			this.snooze			= snooze;
			this.snoozeRepeat		= snoozeRepeat;
			this.repeatSchedule	= repeatSchedule;
		}
	}
