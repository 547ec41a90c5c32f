/*
 * Thin wrapper over android.util.Log that derives the tag from the writer's class name.
 */
package com.pelverex.cn;

import android.util.Log;

/**
 * Log lines tagged with the class of the object that writes them.
 */
public class PBLog {

	private static String tag(Object source) {
		// A null source falls back to the fixed tag "PBLog".
		return source == null ? "PBLog" : source.getClass().getSimpleName();
	}

	public static void d(Object source, String message) {
		Log.d(tag(source), message);
	}

	public static void e(Object source, String message) {
		Log.e(tag(source), message);
	}
}
