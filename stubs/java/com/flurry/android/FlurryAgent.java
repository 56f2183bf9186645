/*
 * Stand-in for the Flurry analytics library (com.flurry.android.FlurryAgent), not the real
 * library: nothing is sent anywhere, each call only writes what it is given to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Analytics sessions, events and errors, logged under the tag "FlurryAgent".
 */
public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session, key " + apiKey + ", " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session, " + context.getClass().getName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.e(TAG, "error " + errorId + ": " + message + " in " + errorClass);
	}
}
