/*
 * Pairs a long timestamp with an int value; the constructor only stores both.
 */
package com.evvivo.ibraceletplus.rungps.utils;

public class GpsHeartItem {

		public long    timestamp;
		public int		value;

		public GpsHeartItem(long timestamp, int value){
			this.timestamp		= timestamp;
			this.value			= value;
		}

	}
