/*
 * Public-field record of one history row. Every value except type is kept as the string passed in,
 * with no parsing or checks.
 */
package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One row of sport_data_history; timeLength is in minutes.
 */
public class SportHistoryInfoItem {

		/**
		 * Fields are public and mutable, and readers use them directly rather than through
		 * getters.
		 */
		public String     id;
		public String     step;
		public String     cal;
		public String     timeLength;
		public String     addDate;
		public int			type;
		public String     macid;
		public String     uid;

		public SportHistoryInfoItem(String id, String step, String cal, String timeLength, String addDate, int type, String macid, String uid){
			this.id			= id;
			this.step			= step;
			this.cal			= cal;
			this.timeLength	= timeLength;
			this.addDate		= addDate;
			this.type			= type;
			this.macid		= macid;
			this.uid			= uid;
		}
	}
