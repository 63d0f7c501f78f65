// Stands in for Google Fit's DataReadRequest (com.google.android.gms.fitness.request): which data types
// and which time range to read.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {
	private final List<DataType> types;
	private final long startMillis, endMillis;

	private DataReadRequest(Builder builder) {
		types = builder.types;
		startMillis = builder.startMillis;
		endMillis = builder.endMillis;
	}

	/** True for a point of a requested type that overlaps the time range. */
	public boolean matches(DataPoint point) {
		return types.contains(point.getDataType()) && point.getEndTime(TimeUnit.MILLISECONDS) >= startMillis
				&& point.getStartTime(TimeUnit.MILLISECONDS) <= endMillis;
	}

	public static class Builder {
		private final List<DataType> types = new ArrayList<DataType>();
		private long startMillis, endMillis;

		public Builder aggregate(DataType inputType, DataType outputType) {
			types.add(inputType);
			types.add(outputType);
			return this;
		}

		/** The stand-in hands the points back as they were inserted, not summed per bucket. */
		public Builder bucketByTime(int duration, TimeUnit unit) {
			return this;
		}

		public Builder setTimeRange(long startTime, long endTime, TimeUnit unit) {
			startMillis = unit.toMillis(startTime);
			endMillis = unit.toMillis(endTime);
			return this;
		}

		public DataReadRequest build() {
			return new DataReadRequest(this);
		}
	}
}
