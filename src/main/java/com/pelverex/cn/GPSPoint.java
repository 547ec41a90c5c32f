/*
 * Immutable pair of degrees that converts to the maps' integer form.
 */
package com.pelverex.cn;

import com.google.android.maps.GeoPoint;

/**
 * A position in degrees.
 */
public class GPSPoint {

	private double latitude;
	private double longitude;

	public GPSPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The same position for the maps, in micro-degrees. */
	public GeoPoint getGeoPoint() {
		// Each value is scaled by a million and rounded, e.g. latitude 45.1234567 becomes
		// 45123456.7, then 45123457.
		return new GeoPoint((int)Math.round(latitude * 1E6), (int)Math.round(longitude * 1E6));
	}
}
