/*
 * Holds the summary of one run: start time, totals for time, distance, steps and calories, pace, a
 * closed flag, type and owner ids. addItem accumulates another run's four totals into this one,
 * getAddDateFormatYYYYMM derives a year-month label from the start time, and toString writes the
 * stored fields tab-separated.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RunningHistoryKeyInfoItem {

		public String        running_id;
		public String        starttime;
		public int			totaltime;
		public int			totaldistance;
		public int			totalstep;
		public int			totalcalories;
		public int			pace;
		public int			closed;
		public String        addDate;
		public int			type;
		public String        macid;
		public String        uid;

		/**
		 * Not constructor arguments; start as false and 0 and are changed only through their
		 * setters.
		 */
		public Boolean     bHasHead;
		public int			HeadDistance;

		public RunningHistoryKeyInfoItem(String running_id, String starttime, int totaltime, int totaldistance,
                                         int totalstep, int totalcalories, int pace, int closed, String addDate, int type, String macid, String uid){
			this.running_id				= running_id;
			this.starttime				= starttime;
			this.totaltime				= totaltime;
			this.totaldistance			= totaldistance;
			this.totalstep				= totalstep;
			this.totalcalories			= totalcalories;
			this.pace					= pace;
			this.closed					= closed;
			this.addDate				= addDate;
			this.type					= type;
			this.macid					= macid;
			this.uid					= uid;
			this.bHasHead				= false;
			this.HeadDistance			= 0;

		}

		public void setbHasHead(Boolean bHasHead){
			this.bHasHead = bHasHead;
		}

		public Boolean getbHasHead(){
			return bHasHead;
		}

		public void setHeadDistance(int headDistance){
			this.HeadDistance = headDistance;
		}

		public int getHeadDistance(){
			return HeadDistance;
		}

		/**
		 * Sums only the four totals; pace, closed and the identifying fields keep this item's
		 * values. For example totaltime 600 plus another item's 300 becomes 900.
		 */
		public void addItem(RunningHistoryKeyInfoItem item){
			this.totaltime		+= item.totaltime;
			this.totaldistance	+= item.totaldistance;
			this.totalstep		+= item.totalstep;
			this.totalcalories	+= item.totalcalories;
		}

		/**
		 * Reads starttime, not addDate, expecting "yyyy-MM-dd HH:mm:ss", and reformats it as
		 * "yyyy-MM" in the default format locale; any failure returns the empty string.
		 */
		public String getAddDateFormatYYYYMM(){

			String strAddDate = "";

				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					ParsePosition pos = new ParsePosition(0);
					// With a ParsePosition, parse returns null instead of throwing on bad text;
					// formatting that null throws, which the catch turns into an empty result.
					// Text after the seconds is ignored.
					Date strtodate = formatter.parse(starttime, pos);

					SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM");
					strAddDate = formatter2.format(strtodate);
				} catch (Exception e) {
					// unparsable start time yields an empty string
				}

				return strAddDate;
		}

		@Override
		public String toString(){
			// Joins twelve fields with tabs, leaving out bHasHead and HeadDistance; null strings
			// appear as "null".
			String string = new StringBuilder(String.valueOf(running_id)).append("\t").append(starttime).append("\t").append(totaltime).append("\t").append(totaldistance)
																			.append("\t").append(totalstep).append("\t").append(totalcalories).append("\t")
																			.append(pace).append("\t").append(closed).append("\t").append(addDate).append("\t")
																			.append(type).append("\t").append(macid).append("\t").append(uid).toString();

			return string;
		}

	}
