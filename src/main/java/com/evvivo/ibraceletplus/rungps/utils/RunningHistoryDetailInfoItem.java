/*
 * Holds one recorded point of a run, tied to a run by running_id: position, direction, altitude,
 * location type, radius, satellite count, heart rate and speed, plus macid, uid and a long
 * timestamp. The constructor copies all fourteen arguments into public fields in that order.
 */
package com.evvivo.ibraceletplus.rungps.utils;

public class RunningHistoryDetailInfoItem {

		public int			id;
		public String       running_id;
		public float		latitude;
		public float		longitude;
		public int			direction;
		public float		altitude;
		public int			locType;
		public float		radius;
		public int			satellite_number;
		public int			heartrate;
		public int			speed;
		public String       macid;
		public String       uid;
		public long			timestamp;

		public RunningHistoryDetailInfoItem(int id, String running_id, float latitude, float longitude, int direction, float altitude,
                                            int locType, float radius, int satellite_number, int heartrate, int speed,
                                            String macid, String uid, long timestamp){
			this.id					= id;
			this.running_id			= running_id;
			this.latitude			= latitude;
			this.longitude			= longitude;
			this.direction			= direction;
			this.altitude			= altitude;
			this.locType			= locType;
			this.radius				= radius;
			this.satellite_number	= satellite_number;
			this.heartrate			= heartrate;
			this.speed				= speed;
			this.macid				= macid;
			this.uid		            = uid;
            this.timestamp		 = timestamp;
		}
	}
