/*
 * Small stand-in for the outside Google Analytics library (EasyTracker), which no reachable
 * registry serves. Written only from this app's calls: EasyTracker.getInstance()
 * .activityStart(activity) / .activityStop(activity) / .setContext(context), and the static
 * EasyTracker.getTracker(). It records nothing and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
		// Nothing to set up: no analytics service is contacted.
	}

	/**
	 * Empty here; in the Google Analytics SDK, activityStart tracks the activity as a screen view.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
