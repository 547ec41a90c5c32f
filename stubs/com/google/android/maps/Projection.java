/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served by any
 * repository. Only the members this application calls; own code, not the maker's.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between screen pixels of a MapView and map coordinates, linearly over the map's
 * current centre and span.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		int w = Math.max(1, mapView.getWidth());
		int h = Math.max(1, mapView.getHeight());
		GeoPoint c = mapView.getMapCenter();
		// Linear in latitude, unlike the Maps add-on's Mercator projection, so rows drift from the
		// real map away from the centre.
		long lat = c.getLatitudeE6() + (long) (h / 2 - y) * mapView.getLatitudeSpan() / h;
		long lon = c.getLongitudeE6() + (long) (x - w / 2) * mapView.getLongitudeSpan() / w;
		return new GeoPoint((int) lat, (int) lon);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		int w = Math.max(1, mapView.getWidth());
		int h = Math.max(1, mapView.getHeight());
		GeoPoint c = mapView.getMapCenter();
		int latSpan = Math.max(1, mapView.getLatitudeSpan());
		int lonSpan = Math.max(1, mapView.getLongitudeSpan());
		out.x = (int) (w / 2 + (long) (in.getLongitudeE6() - c.getLongitudeE6()) * w / lonSpan);
		out.y = (int) (h / 2 - (long) (in.getLatitudeE6() - c.getLatitudeE6()) * h / latSpan);
		return out;
	}
}
