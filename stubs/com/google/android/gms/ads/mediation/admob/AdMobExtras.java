/*
 * Stand-in for Google Play services ads (com.google.android.gms), which cannot be had here.
 * Blank: no ad is ever fetched or shown. Only the members this application calls; own code.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Extra parameters of an ad request for the AdMob network.
 */
public final class AdMobExtras {

	private final Bundle extras;

	public AdMobExtras(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}
}
