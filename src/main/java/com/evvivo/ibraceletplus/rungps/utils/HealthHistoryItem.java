/*
 * Holds a summary of health readings for one time label: the maximum, minimum and average of the
 * reading and of its shrink value, kept in private float fields behind plain getters and setters.
 */
package com.evvivo.ibraceletplus.rungps.utils;

public class HealthHistoryItem {

		private float				maxData;
		private float				minData;
		private float				avgData;

		private float				maxshrinkvalue;

		private float				minshrinkvalue;

		private float				avgshrinkvalue;

		private String				time;

		/**
		 * The argument order puts time first and the three shrink figures last, differing from the
		 * field order, so positional calls must keep max, min, avg in that sequence.
		 */
		public HealthHistoryItem(String time, float maxData, float minData, float avgData, float maxshrinkvalue, float minshrinkvalue, float avgshrinkvalue){
			this.time			= time;
			this.maxData		= maxData;
			this.minData		= minData;
			this.avgData		= avgData;
			this.maxshrinkvalue	= maxshrinkvalue;
			this.minshrinkvalue	= minshrinkvalue;
			this.avgshrinkvalue	= avgshrinkvalue;
		}

		/**
		 * Leaves all six figures at 0 and time null until the setters are called.
		 */
		public HealthHistoryItem(){
		}

		public float getAvgData() {
			return avgData;
		}

		public void setAvgData(float avgData) {
			this.avgData = avgData;
		}

		public float getMaxData() {
			return maxData;
		}

		public void setMaxData(float maxData) {
			this.maxData = maxData;
		}

		public float getMinData() {
			return minData;
		}

		public void setMinData(float minData) {
			this.minData = minData;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public float getMaxshrinkvalue() {
			return maxshrinkvalue;
		}

		public void setMaxshrinkvalue(float maxshrinkvalue) {
			this.maxshrinkvalue = maxshrinkvalue;
		}


		public float getAvgshrinkvalue() {
			return avgshrinkvalue;
		}

		public void setAvgshrinkvalue(float avgshrinkvalue) {
			this.avgshrinkvalue = avgshrinkvalue;
		}


		public float getMinshrinkvalue() {
			return minshrinkvalue;
		}

		public void setMinshrinkvalue(float minshrinkvalue) {
			this.minshrinkvalue = minshrinkvalue;
		}

	}
