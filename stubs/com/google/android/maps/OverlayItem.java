/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served by any
 * repository. Only the members this application calls; own code, not the maker's.
 */
package com.google.android.maps;

/**
 * A marked point of an ItemizedOverlay.
 */
public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;

	/**
	 * Snippet is dropped here; the Maps add-on keeps it.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.mPoint = point;
		this.mTitle = title;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}
}
