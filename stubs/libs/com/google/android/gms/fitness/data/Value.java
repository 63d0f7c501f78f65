// Stands in for Google Fit's Value (com.google.android.gms.fitness.data).
package com.google.android.gms.fitness.data;

public final class Value {
	private final boolean isInt;
	private boolean set;
	private int intValue;
	private float floatValue;

	Value(boolean isInt) {
		this.isInt = isInt;
	}

	/**
	 * Fit rejects this on float fields; this stub doesn't.
	 */
	public void setInt(int value) {
		intValue = value;
		set = true;
	}

	public void setFloat(float value) {
		floatValue = value;
		set = true;
	}

	@Override
	public String toString() {
		return !set ? "unset" : isInt ? String.valueOf(intValue) : String.valueOf(floatValue);
	}
}
