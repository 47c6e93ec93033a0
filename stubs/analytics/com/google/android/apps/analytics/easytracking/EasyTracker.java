package com.google.android.apps.analytics.easytracking;

import android.util.Log;

/**
 * Stand-in for the Google Analytics easy-tracking library, which no registry serves: it records
 * each event to the log under the tag "EasyTracker" instead of sending it.
 */
public class EasyTracker {

	private static final EasyTracker TRACKER = new EasyTracker();

	public static EasyTracker getTracker() {
		return TRACKER;
	}

	public void trackEvent(String category, String action, String label, long value) {
		Log.i("EasyTracker", category + "/" + action + "/" + label + "/" + value);
	}
}
