/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served by any
 * repository. Only the members this application calls; own code, not the maker's.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over the map, told of taps on it.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * @return true when the tap was handled; later overlays are then not asked.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
