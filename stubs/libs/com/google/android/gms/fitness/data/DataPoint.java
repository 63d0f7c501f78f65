// Stands in for Google Fit's DataPoint (com.google.android.gms.fitness.data): values over a time interval.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
	private final DataType dataType;
	private final Map<Field, Value> values = new HashMap<Field, Value>();
	private long startMillis, endMillis;

	DataPoint(DataType dataType) {
		this.dataType = dataType;
	}

	public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
		startMillis = unit.toMillis(startTime);
		endMillis = unit.toMillis(endTime);
		return this;
	}

	public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
		startMillis = endMillis = unit.toMillis(timestamp);
		return this;
	}

	/**
	 * Fit throws IllegalArgumentException for a field outside the point's data type; this stub
	 * makes one for any field.
	 */
	public Value getValue(Field field) {
		Value value = values.get(field);
		if (value == null) {
			value = new Value(field.isInt);
			values.put(field, value);
		}
		return value;
	}

	public DataType getDataType() {
		return dataType;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endMillis, TimeUnit.MILLISECONDS);
	}
}
