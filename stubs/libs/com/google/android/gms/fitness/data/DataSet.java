// Stands in for Google Fit's DataSet (com.google.android.gms.fitness.data): data points of one data type.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
	private final DataType dataType;
	private final List<DataPoint> points = new ArrayList<DataPoint>();

	private DataSet(DataType dataType) {
		this.dataType = dataType;
	}

	public static DataSet create(DataSource source) {
		return new DataSet(source.dataType);
	}

	public DataPoint createDataPoint() {
		return new DataPoint(dataType);
	}

	/**
	 * Fit throws IllegalArgumentException for an invalid point; this stub adds any.
	 */
	public void add(DataPoint point) {
		points.add(point);
	}

	public DataType getDataType() {
		return dataType;
	}

	public List<DataPoint> getDataPoints() {
		return points;
	}
}
