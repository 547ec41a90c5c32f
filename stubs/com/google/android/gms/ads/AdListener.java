/*
 * Stand-in for Google Play services ads (com.google.android.gms), which cannot be had here.
 * Blank: no ad is ever fetched or shown. Only the members this application calls; own code.
 */
package com.google.android.gms.ads;

/**
 * Told of what happens to an AdView's ad.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}
}
