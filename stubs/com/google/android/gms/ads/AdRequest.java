/*
 * Stand-in for Google Play services ads (com.google.android.gms), which cannot be had here.
 * Blank: no ad is ever fetched or shown. Only the members this application calls; own code.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * What an ad is asked with.
 */
public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {
		private final List<String> testDevices = new ArrayList<String>();
		private AdMobExtras extras = null;
		private Location location = null;

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public Builder addNetworkExtras(AdMobExtras networkExtras) {
			this.extras = networkExtras;
			return this;
		}

		public Builder setLocation(Location location) {
			this.location = location;
			return this;
		}

		/**
		 * Returns a request keeping none of the builder's settings; the Play services request
		 * carries them.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
