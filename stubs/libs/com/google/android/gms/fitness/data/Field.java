// Stands in for Google Fit's Field (com.google.android.gms.fitness.data): a named int or float value.
package com.google.android.gms.fitness.data;

public final class Field {
	public static final Field FIELD_STEPS = new Field("steps", true);
	public static final Field FIELD_BPM = new Field("bpm", false);
	public static final Field FIELD_DISTANCE = new Field("distance", false);
	public static final Field FIELD_CALORIES = new Field("calories", false);

	private final String name;
	final boolean isInt;

	private Field(String name, boolean isInt) {
		this.name = name;
		this.isInt = isInt;
	}

	public String getName() {
		return name;
	}
}
