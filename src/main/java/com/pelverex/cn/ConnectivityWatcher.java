/*
 * Answers whether a network is connected, either through one shared instance bound to the
 * application context or through the static check with any context. The instance only keeps the
 * context; each call asks the connectivity service afresh, so nothing is cached between calls.
 */
package com.pelverex.cn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network (Android's connectivity service).
 */
public class ConnectivityWatcher {

	private static ConnectivityWatcher instance;

	private Context context;

	private ConnectivityWatcher(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ConnectivityWatcher getInstance(Context context) {
		// A new instance replaces the old one when the application context differs, so the held
		// context always matches the latest caller's application.
		if(instance == null || instance.context != context.getApplicationContext()) {
			instance = new ConnectivityWatcher(context);
		}
		return instance;
	}

	public boolean isConnected() {
		return isConnected(context);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as not connected.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
}
