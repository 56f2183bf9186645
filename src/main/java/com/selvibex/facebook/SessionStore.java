package com.selvibex.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and expiry) in SharedPreferences, so every screen can
 * restore the session signed in elsewhere.
 */
public class SessionStore {
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	/**
	 * Stores the session's token and expiry.
	 */
	public static void save(Facebook session, Context context) {
		SharedPreferences.Editor editor = prefs(context).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		editor.commit();
	}

	/**
	 * Puts the stored token and expiry into the session. Nothing stored gives a session that is
	 * not valid (no token, expiry 0).
	 */
	public static void restore(Facebook session, Context context) {
		SharedPreferences prefs = prefs(context);
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
	}

	/**
	 * Forgets the stored session.
	 */
	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}
}
