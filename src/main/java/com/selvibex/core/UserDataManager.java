/*
 * The signed-in user lives in the "user_data" preferences file, and each write commits before it
 * returns. storeUserData writes the server's fields in one commit, and clearData wipes the file.
 * Both, and setLoggedInTwitter, then call back into AppManager's notify methods. The password, the
 * Facebook name and friends, and the three login flags are set by their own setters, and
 * storeUserData leaves them alone.
 */
package com.selvibex.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.ValidUtils;

/**
 * The signed-in user, kept in SharedPreferences so it outlives the process. Changes to the email
 * (with the rest of the user data) and to the Twitter login are told to AppManager's observers.
 */
public class UserDataManager {
	/**
	 * A separate file from AppManager's "app_settings", so clearData leaves the host and brand
	 * settings in place.
	 */
	private static final String PREFS_NAME = "user_data";

	private static final String USER_CREDENTIALS = "user_credentials";
	private static final String NAME = "name";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String FACEBOOK_UID = "facebook_uid";
	private static final String FACEBOOK_NAME = "facebook_name";
	private static final String FACEBOOK_FRIENDS = "facebook_friends";
	private static final String TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
	private static final String TWITTER_OAUTH_SECRET = "twitter_oauth_secret";
	private static final String LOGGED_IN_LOCALLY = "logged_in_locally";
	private static final String LOGGED_IN_FACEBOOK = "logged_in_facebook";
	private static final String LOGGED_IN_TWITTER = "logged_in_twitter";

	private SharedPreferences prefs;

	public UserDataManager(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * True once the server has handed out credentials for this user.
	 */
	public boolean isAuthenticated() {
		// Depends only on the stored credentials; the three login flags play no part.
		return ValidUtils.isNotEmptyString(getUserCredentials());
	}

	/**
	 * Keeps the server's view of the user; a field the answer leaves empty is cleared here too.
	 */
	public void storeUserData(UserItem user) {
		// Under the Editor contract, putString with a null value removes the key, so the getter
		// returns null afterwards. Observers hear about the email even when it did not change, but
		// a changed Twitter token does not fire the Twitter notification.
		prefs.edit()
			.putString(USER_CREDENTIALS, user.getUserCredentials())
			.putString(NAME, user.getName())
			.putString(EMAIL, user.getEmail())
			.putString(FACEBOOK_UID, user.getFacebookUid())
			.putString(TWITTER_OAUTH_TOKEN, user.getTwitterOauthToken())
			.putString(TWITTER_OAUTH_SECRET, user.getTwitterOauthSecret())
			.commit();
		// Runs after commit, so observers read the new values.
		AppManager.instance().notifyUserEmailChanged();
	}

	/**
	 * Forgets the user entirely, logins included.
	 */
	public void clearData() {
		// Removes every key, the login flags included, before both notifications fire.
		prefs.edit().clear().commit();
		AppManager.instance().notifyUserEmailChanged();
		AppManager.instance().notifyTwitterAuthenticationChanged();
	}

	public String getUserCredentials() {
		return prefs.getString(USER_CREDENTIALS, null);
	}

	public String getName() {
		return prefs.getString(NAME, null);
	}

	public String getEmail() {
		return prefs.getString(EMAIL, null);
	}

	public String getPassword() {
		return prefs.getString(PASSWORD, null);
	}

	public void setPassword(String password) {
		putString(PASSWORD, password);
	}

	public String getFacebookUID() {
		return prefs.getString(FACEBOOK_UID, null);
	}

	public String getFacebookName() {
		return prefs.getString(FACEBOOK_NAME, null);
	}

	public void setFacebookName(String facebookName) {
		putString(FACEBOOK_NAME, facebookName);
	}

	/**
	 * The friends as last sent to the server, a JSON array.
	 */
	public String getFacebookFriends() {
		return prefs.getString(FACEBOOK_FRIENDS, null);
	}

	public void setFacebookFriends(String facebookFriends) {
		putString(FACEBOOK_FRIENDS, facebookFriends);
	}

	public String getTwitterOauthToken() {
		return prefs.getString(TWITTER_OAUTH_TOKEN, null);
	}

	public String getTwitterOauthSecret() {
		return prefs.getString(TWITTER_OAUTH_SECRET, null);
	}

	public boolean isLoggedInLocally() {
		// False until a setter stores true, and again after clearData.
		return prefs.getBoolean(LOGGED_IN_LOCALLY, false);
	}

	public void setLoggedInLocally(boolean loggedIn) {
		prefs.edit().putBoolean(LOGGED_IN_LOCALLY, loggedIn).commit();
	}

	public boolean isLoggedInFacebook() {
		return prefs.getBoolean(LOGGED_IN_FACEBOOK, false);
	}

	public void setLoggedInFacebook(boolean loggedIn) {
		prefs.edit().putBoolean(LOGGED_IN_FACEBOOK, loggedIn).commit();
	}

	public boolean isLoggedInTwitter() {
		return prefs.getBoolean(LOGGED_IN_TWITTER, false);
	}

	public void setLoggedInTwitter(boolean loggedIn) {
		prefs.edit().putBoolean(LOGGED_IN_TWITTER, loggedIn).commit();
		// Only the Twitter flag notifies; the local and Facebook setters change their flag
		// silently.
		AppManager.instance().notifyTwitterAuthenticationChanged();
	}

	private void putString(String key, String value) {
		// Writes one key with its own commit.
		prefs.edit().putString(key, value).commit();
	}
}
