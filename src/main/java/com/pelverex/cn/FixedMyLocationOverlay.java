/*
 * Map overlay for the user's position; it only passes its context and map view to
 * MyLocationOverlay, with no behaviour of its own.
 */
package com.pelverex.cn;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The user's location on the maps of the lists.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {

	public FixedMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
