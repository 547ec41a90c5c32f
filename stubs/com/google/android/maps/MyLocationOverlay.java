/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served by any
 * repository. Only the members this application calls; own code, not the maker's.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Shows the device's position on a MapView, from the location providers that are enabled.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context context;
	private final MapView mapView;
	private Location lastFix = null;
	private boolean enabled = false;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/**
	 * Listens to every enabled provider; the last known fix is taken at once.
	 *
	 * @return true when a provider could be listened to.
	 */
	public synchronized boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		for (String provider : lm.getProviders(true)) {
			try {
				lm.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (lastFix == null || last.getTime() > lastFix.getTime())) {
					lastFix = last;
				}
			} catch (SecurityException e) {
				// provider not allowed
			}
		}
		return enabled;
	}

	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = lastFix;
		if (fix != null && !shadow) {
			drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
		}
	}

	/**
	 * Draws the position as a dot.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		// Draws a fixed 8-pixel blue dot; the add-on draws its own marker with an accuracy circle.
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
