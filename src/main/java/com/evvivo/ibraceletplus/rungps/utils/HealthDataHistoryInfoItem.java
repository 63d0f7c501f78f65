/*
 * Holds one health record: a string id, a value with its shrinkvalue, a string addDate, an int
 * type, and macid and uid strings, all public and set in one constructor call.
 */
package com.evvivo.ibraceletplus.rungps.utils;

public class HealthDataHistoryInfoItem {

		public String     id;
		public float		value;
		public float		shrinkvalue;
		public String     addDate;
		public int			type;
		public String     macid;
		public String     uid;

		public HealthDataHistoryInfoItem(String id, float value, float shrinkvalue,String addDate, int type, String macid, String uid){
			this.id				= id;
			this.value			= value;
			this.shrinkvalue	= shrinkvalue;
			this.addDate		= addDate;
			this.type			= type;
			this.macid			= macid;
			this.uid			= uid;
		}

		/**
		 * Leaves the numbers at zero and the strings null, so callers fill the public fields
		 * afterwards.
		 */
		public HealthDataHistoryInfoItem(){

		}
	}
