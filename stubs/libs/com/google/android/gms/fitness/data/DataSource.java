// Stands in for Google Fit's DataSource (com.google.android.gms.fitness.data): where a data set comes from.
package com.google.android.gms.fitness.data;

public class DataSource {
	public static final int TYPE_RAW = 0;

	final DataType dataType;

	private DataSource(DataType dataType) {
		this.dataType = dataType;
	}

	public static class Builder {
		private DataType dataType;

		public Builder setAppPackageName(String packageName) {
			return this;
		}

		public Builder setStreamName(String streamName) {
			return this;
		}

		public Builder setDataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder setType(int type) {
			return this;
		}

		/**
		 * Fit throws IllegalStateException without a data type; no check here.
		 */
		public DataSource build() {
			return new DataSource(dataType);
		}
	}
}
