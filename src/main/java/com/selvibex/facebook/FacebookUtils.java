package com.selvibex.facebook;

import android.app.Activity;

import com.facebook.android.Facebook;

/**
 * Facebook helpers for screens that have no login button of their own.
 */
public class FacebookUtils {
	private static final String[] PERMISSIONS =
			new String[] {"publish_stream", "read_stream", "offline_access"};

	private static LoginButton logInOutButton;
	private static Facebook facebook;

	/**
	 * Returns the one shared login button, made on the first call. Its session is restored from
	 * SessionStore on every call, so a click logs out when a stored session is valid and logs in
	 * otherwise.
	 */
	public static LoginButton getLogInOutButton(Activity activity) {
		if (logInOutButton == null) {
			facebook = new Facebook();
			logInOutButton = new LoginButton(activity);
			logInOutButton.init(facebook, PERMISSIONS);
		}
		SessionStore.restore(facebook, activity);
		return logInOutButton;
	}
}
