/*
 * Stand-in for the Facebook Android SDK (sign-in stand-in), not the real SDK.
 * It holds a session (access token and expiry) and signs in at once, without any dialog,
 * with a fresh token that the stand-in server accepts.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

/**
 * A Facebook session: its access token and the time (in milliseconds) it expires at.
 */
public class Facebook {
	/** How long a session signed in by {@link #authorize} lasts, in milliseconds (60 days). */
	private static final long SESSION_LIFE = 60L * 24 * 60 * 60 * 1000;

	private String accessToken;
	private long accessExpires;

	/**
	 * Signs in at once: makes a fresh token ("fb-" and a random part) that expires after
	 * SESSION_LIFE, then hands the token and its life in seconds to the listener's onComplete.
	 * The stand-in grants every permission asked for.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "fb-" + UUID.randomUUID().toString().replace("-", "");
		accessExpires = System.currentTimeMillis() + SESSION_LIFE;

		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LIFE / 1000));
		listener.onComplete(values);
	}

	/**
	 * Ends the session: the token is dropped and the expiry reset.
	 */
	public void logout() {
		accessToken = null;
		accessExpires = 0;
	}

	/**
	 * A session is valid while it has a token and has not expired.
	 */
	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * Told when the sign-in completes, with "access_token" and "expires_in" (seconds).
	 */
	public interface DialogListener {
		void onComplete(Bundle values);
	}
}
