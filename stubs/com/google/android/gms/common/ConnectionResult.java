/*
 * Stand-in for Google Play services ads (com.google.android.gms), which cannot be had here.
 * Blank: no ad is ever fetched or shown. Only the members this application calls; own code.
 */
package com.google.android.gms.common;

/**
 * Result codes of the Play services check.
 */
public final class ConnectionResult {

	public static final int SUCCESS = 0;
}
