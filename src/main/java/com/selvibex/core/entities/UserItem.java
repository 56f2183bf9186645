package com.selvibex.core.entities;

/**
 * The signed-in user as the server answers it. Fields the server sends as null stay null.
 */
public class UserItem {
	private String name;
	private String email;
	private String userCredentials;
	private String facebookUid;
	private String twitterOauthToken;
	private String twitterOauthSecret;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The token that later server calls carry as user_credentials.
	 */
	public String getUserCredentials() {
		return userCredentials;
	}

	public void setUserCredentials(String userCredentials) {
		this.userCredentials = userCredentials;
	}

	public String getFacebookUid() {
		return facebookUid;
	}

	public void setFacebookUid(String facebookUid) {
		this.facebookUid = facebookUid;
	}

	public String getTwitterOauthToken() {
		return twitterOauthToken;
	}

	public void setTwitterOauthToken(String twitterOauthToken) {
		this.twitterOauthToken = twitterOauthToken;
	}

	public String getTwitterOauthSecret() {
		return twitterOauthSecret;
	}

	public void setTwitterOauthSecret(String twitterOauthSecret) {
		this.twitterOauthSecret = twitterOauthSecret;
	}
}
