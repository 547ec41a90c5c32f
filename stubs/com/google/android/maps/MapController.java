/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served by any
 * repository. Only the members this application calls; own code, not the maker's.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenterAndSpan(point, mapView.getLatitudeSpan(), mapView.getLongitudeSpan());
	}

	/**
	 * Shows at least the given span around the current centre.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// Takes the span exactly, only clamped by MapView; the add-on snaps to one of its fixed
		// zoom levels.
		mapView.setCenterAndSpan(mapView.getMapCenter(), latSpanE6, lonSpanE6);
	}

	/**
	 * One zoom level out: twice the span.
	 */
	public boolean zoomOut() {
		return mapView.setCenterAndSpan(mapView.getMapCenter(), mapView.getLatitudeSpan() * 2, mapView.getLongitudeSpan() * 2);
	}
}
