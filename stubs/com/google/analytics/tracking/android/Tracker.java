/*
 * Small stand-in for the outside Google Analytics library (Tracker), which no reachable
 * registry serves. Written only from this app's calls: sendEvent(category, action, label,
 * null). It sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	/**
	 * Empty body; the SDK's Tracker sends an event hit here.
	 */
	public void sendEvent(String category, String action, String label, Long value) {
	}
}
