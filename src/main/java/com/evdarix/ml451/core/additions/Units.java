/*
 * Converts numbers or numeric strings between unscaled and scaled values by multiplying or
 * dividing by the device scale factor, which is read once at class load.
 */
package com.evdarix.ml451.core.additions;

public class Units {

	private static float sFactor = DeviceInfo.scaleFactor();

	public static float scaleFactor() {
		return sFactor;
	}

	/**
	 * With factor 2, both 3 and "1.5" scale to 6 and 3; null or other types give 0, and a
	 * non-numeric string throws NumberFormatException.
	 */
	public static float asScaledFloat(Object value) {
		return(
			value instanceof Number ? ((Number) value).floatValue()*sFactor : (
				value instanceof String ? Float.valueOf((String) value) * sFactor : 0f
			)
		);
	}

	public static float asScaledInteger(Object value) {
		return Math.round(asScaledFloat(value));
	}

	public static float asUnscaledFloat(Object value) {
		return(
			value instanceof Number ? ((Number) value).floatValue()/sFactor : (
				value instanceof String ? Float.valueOf((String ) value) / sFactor : 0f
			)
		);
	}

	public static float asUnscaledInteger(Object value) {
		return Math.round(asUnscaledFloat(value));
	}
}
