/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served by any
 * repository. Only the members this application calls; own code, not the maker's.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * The base of a screen that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
