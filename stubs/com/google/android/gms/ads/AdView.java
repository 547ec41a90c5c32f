/*
 * Stand-in for Google Play services ads (com.google.android.gms), which cannot be had here.
 * Blank: no ad is ever fetched or shown. Only the members this application calls; own code.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A blank banner: loadAd fetches nothing and reports the (empty) ad as loaded.
 */
public class AdView extends FrameLayout {

	private String adUnitId = null;
	private AdSize adSize = null;
	private AdListener adListener = null;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Calls onAdLoaded at once, on the caller's thread; Play services loads the ad asynchronously.
	 */
	public void loadAd(AdRequest request) {
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}
}
