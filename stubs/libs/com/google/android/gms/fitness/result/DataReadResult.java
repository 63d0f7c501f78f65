// Stands in for Google Fit's DataReadResult (com.google.android.gms.fitness.result).
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public class DataReadResult implements Result {
	private final Status status;
	private final List<DataPoint> points;

	public DataReadResult(Status status, List<DataPoint> points) {
		this.status = status;
		this.points = points;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	/**
	 * After an aggregate read Fit gives the data in buckets; this stub returns the raw points
	 * here.
	 */
	public DataSet getDataSet(DataType dataType) {
		DataSet dataSet = DataSet.create(new DataSource.Builder().setDataType(dataType).setType(DataSource.TYPE_RAW).build());
		for (DataPoint point : points) {
			if (point.getDataType() == dataType) {
				dataSet.add(point);
			}
		}
		return dataSet;
	}
}
