// Stands in for Google Fit's SensorRequest (com.google.android.gms.fitness.request); the stand-in has no
// sensors, so a request carries nothing.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public class SensorRequest {
	private SensorRequest() {
	}

	public static class Builder {
		public Builder setDataSource(DataSource source) {
			return this;
		}

		public Builder setDataType(DataType dataType) {
			return this;
		}

		public Builder setSamplingRate(long interval, TimeUnit unit) {
			return this;
		}

		public SensorRequest build() {
			return new SensorRequest();
		}
	}
}
