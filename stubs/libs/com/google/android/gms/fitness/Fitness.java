// Stands in for Google Fit's Fitness entry point (com.google.android.gms.fitness): the history keeps the
// data sets inserted in this process and reads them back; there are no sensors.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;

public class Fitness {
	public static final Api SENSORS_API = new Api();
	public static final Api HISTORY_API = new Api();
	public static final Api RECORDING_API = new Api();
	public static final Sensors SensorsApi = new Sensors();
	public static final History HistoryApi = new History();

	/** 17 is CommonStatusCodes.API_NOT_CONNECTED. */
	private static Status status(GoogleApiClient client) {
		return new Status(client.isConnected() ? 0 : 17);
	}

	/** No sensors here: a listener is accepted and never called. */
	public static class Sensors {
		public PendingResult<Status> add(GoogleApiClient client, SensorRequest request, OnDataPointListener listener) {
			return new PendingResult<Status>(status(client));
		}

		public PendingResult<Status> remove(GoogleApiClient client, OnDataPointListener listener) {
			return new PendingResult<Status>(new Status(0));
		}
	}

	public static class History {
		private final List<DataPoint> points = new ArrayList<DataPoint>();

		public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
			Status status = status(client);
			if (status.isSuccess()) {
				synchronized (points) {
					points.addAll(dataSet.getDataPoints());
				}
			}
			return new PendingResult<Status>(status);
		}

		public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
			Status status = status(client);
			List<DataPoint> found = new ArrayList<DataPoint>();
			if (status.isSuccess()) {
				synchronized (points) {
					for (DataPoint point : points) {
						if (request.matches(point)) {
							found.add(point);
						}
					}
				}
			}
			return new PendingResult<DataReadResult>(new DataReadResult(status, found));
		}
	}
}
