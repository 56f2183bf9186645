/*
 * Builds form parameters and paths for the app's server API and passes them to a shared HttpUtils,
 * whose callbacks report each result. Each public call fills an insertion-ordered map. That map is
 * either folded into a query string for GET paths or sent as a POST form. Both routes prefix the
 * path with the host from AppManager in urlWrapper. setHttp must run before any request method,
 * because http() returns the stored field unchanged.
 */
package com.selvibex.core.utils;

import android.util.Log;

import com.selvibex.core.AppManager;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.api.AsyncCallback;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppHttpUtils {
	public static final String TAG = "AppHttpUtils";
	
	public static final String PLATFORM_TYPE = "platform[type]";
	public static final String PLATFORM_ID = "platform[id]";
	public static final String PLATFORM_HARDWARE = "platform[hardware]";
	public static final String PLATFORM_OS = "platform[os]";
	
	public static final String APP_VERSION = "app[version]";

    /**
     * App config constants
     * */
	public static final String BRAND = "brand";
	public static final String USER_CREDENTIALS = "user_credentials";
	public static final String SEQUENCE_POLL = "sequence[poll]";
	public static final String SEQUENCE_OFFER = "sequence[offer]";
	public static final String HIGHEST_POLL_ID = "sequence[poll]";
	public static final String HIGHEST_OFFER_ID = "sequence[offer]";
	public static final String POLL_UPDATE = "poll_update[id]";
	public static final String SINCE = "since";
	
	public static final String POLL_OPTION_ID = "poll_option_id";
	
	public static final String USER_EMAIL = "user[email]";
	public static final String USER_PASSWORD = "user[password]";
	public static final String USER_NAME = "user[name]";

    /**
     * Used for Facebook user data
     * */
    public static final String FACEBOOK_UID = "user[facebook_uid]";
    public static final String FACEBOOK_OAUTH_TOKEN = "user[facebook_oauth_token]";

    /**
     * Used for Twitter user data
     * */
    public static final String TWITTER_UID = "user[twitter_uid]";
    public static final String TWITTER_OAUTH_TOKEN = "user[twitter_oauth_token]";
    public static final String TWITTER_OAUTH_SECRET = "user[twitter_oauth_secret]";

    /**
     * Used for FAN associate friends data
     * */
	public static final String FAN_ASSOCIATE_ID = "fan_associate[facebook_uid]";
	public static final String FAN_ASSOCIATE_NAME = "fan_associate[facebook_name]";
	public static final String FAN_ASSOCIATE_JSON_DATA = "fan_associate[facebook_json_data]";

	public static final String WHICH = "which";

    public static final String FAN_ASSOCIATE = "fan_associate[facebook_json_data]";

    /**
     * Formatted with a poll id: "7" gives "poll_update[7]".
     */
    public static final String POLL_UPDATE_FORMAT = "poll_update[%s]";

    public static final String TIMESTAMP = "timestamp";

	/**
	 * Set through setHttp and shared by every request method below.
	 */
	private static HttpUtils http;
	
	/**
	 * Only the first non-null argument is kept, and later calls leave the stored instance in
	 * place.
	 */
	public static void setHttp(HttpUtils http) {
		if (AppHttpUtils.http == null) {
			AppHttpUtils.http = http;
		}
	}
	
	private static HttpUtils http() {
		return http;
	}
	
	/**
	 * Joins the stored host and the path as given. The debug log keeps only the part before the
	 * first "?", so "/polls.json?user_credentials=abc" logs the host plus "/polls.json".
	 */
	public static String urlWrapper(String url) {
		String storedHostUrl = AppManager.instance().getFullHostUrl();
		Log.d(TAG, "DebugUrl: urlWrapper " + storedHostUrl + url.split("\\?")[0]);
		
		return storedHostUrl + url;
	}
	
	public static void getSearchStrings(AsyncCallback<?> callback) {
		executeGetRequest("/tag_groups/current", null, callback);
	}

	/**
	 * The credentials travel in the query string because the GET route in HttpUtils drops
	 * parameter arrays, giving "/polls.json?user_credentials=<encoded value>".
	 */
	public static void getPolls(AsyncCallback<?> callback, String user_credentials) {
		Map<String, String> params = getEmptyParams();
		params.put(USER_CREDENTIALS, user_credentials);
		
		String getParamsString = getParamForGetRequests(params);

		executeGetRequest("/polls.json?" + getParamsString, null, callback);
	}
	
	/**
	 * Keys appear in put order, for example
	 * "/polls/since/json?timestamp=100&user_credentials=abc".
	 */
	public static void getNewPolls(AsyncCallback<?> callback, String timestamp, String user_credentials) {
		Map<String, String> params = getEmptyParams();
		params.put(TIMESTAMP, timestamp);
		params.put(USER_CREDENTIALS, user_credentials);
		
		String getParamsString = getParamForGetRequests(params);
		executeGetRequest("/polls/since/json?" + getParamsString, null, callback);
	}

	public static void getNewsTopicData(AsyncCallback<?> callback) {
		executeGetRequest("/topics", null, callback);
	}
	
	/**
	 * The ad path from AppUtils is relative, so urlWrapper places it under the host like any API
	 * path.
	 */
	public static void getTwitterAds(AsyncCallback<?> callback) {
		executeGetRequest(AppUtils.instance().getTwitterAdsUrl(), null, callback);
	}
	
	/**
	 * Brand and credentials are always sent. Each sequence key is added only when its value is
	 * non-empty, and the poll update entry only when both pollId and totalNumberOfPolls are
	 * non-empty.
	 */
	public static void getRecurring(AsyncCallback<?> callback, String ifanAccessToken, 
			String brand, String highestPollId, String highestOfferId, String pollId, String totalNumberOfPolls, String since) {
		Map<String, String> params = getEmptyParams();
		params.put(BRAND, AppConfig.instance().getBrandName());
		params.put(USER_CREDENTIALS, ifanAccessToken);
		
		if (isNotEmpty(highestPollId)) {
			params.put(SEQUENCE_POLL, highestPollId);
		}

		if (isNotEmpty(highestOfferId)) {
			params.put(SEQUENCE_OFFER, highestOfferId);
		}

		if (isNotEmpty(pollId, totalNumberOfPolls)) {
			// With pollId "7" and totalNumberOfPolls "42", this adds "poll_update[7]" with value
			// "42".
			String pollUpdateParam = String.format(POLL_UPDATE_FORMAT, pollId);
			params.put(pollUpdateParam, totalNumberOfPolls);
		}

		if (isNotEmpty(since)) {
			params.put(SINCE, since);
		}
		// The map always holds at least the brand and credentials keys, so HttpUtils sends this as
		// a POST form.
		executePostRequest("/api/brand/recurring", params, callback);
	}
	


	/**
	 * Sends the device id, email and password as a POST form.
	 */
	public static void authenticate(AsyncCallback<?> callback, String email, String password) {
		Map<String, String> params = getEmptyParams();
		params.put(PLATFORM_ID, AppManager.instance().getDeviceId());
		
		params.put(USER_EMAIL, email);
		params.put(USER_PASSWORD, password);

		executePostRequest("/api/authenticate/local", params, callback);
	}

	public static void submitVoteData(AsyncCallback<?> callback, String poll_option_id, String userCredentials, String brand) {
		Map<String, String> params = getEmptyParams();
		params.put(POLL_OPTION_ID, poll_option_id);
		params.put(BRAND, brand);
		params.put(USER_CREDENTIALS, userCredentials);

		executePostRequest("/api/brand/poll/vote", params, callback);
	}
	
	public static void authenticateUsingFacebookData(AsyncCallback<?> callback, String facebookUid, String facebookOauthToken) {
		Map<String, String> params = getEmptyParams();
		params.put(PLATFORM_ID, AppManager.instance().getDeviceId());
		params.put(FACEBOOK_UID, facebookUid);
		// The token is URL-decoded here and encoded again by the form entity, so a token passed in
		// percent-encoded reaches the server encoded once.
		facebookOauthToken = decode(facebookOauthToken);
		params.put(FACEBOOK_OAUTH_TOKEN, facebookOauthToken);

		executePostRequest("/api/authenticate/facebook", params, callback);
	}
	
	public static void authenticateUsingTwitterData(AsyncCallback<?> callback, String twitterUid, String twitterOauthToken, String twitterOauthSecret) {
		Map<String, String> params = getEmptyParams();
		params.put(PLATFORM_ID, AppManager.instance().getDeviceId());
		
		params.put(TWITTER_UID, twitterUid);
		params.put(TWITTER_OAUTH_TOKEN, twitterOauthToken);
		params.put(TWITTER_OAUTH_SECRET, twitterOauthSecret);

		executePostRequest("/api/authenticate/twitter", params, callback);
	}
	
	/**
	 * Credentials are left out when empty, while the which entry is always added, even when its
	 * value is null.
	 */
	public static void logout(AsyncCallback<?> callback, String userCredentials, String logoutWhich) {
		Map<String, String> params = getEmptyParams();
		if (!ValidUtils.isEmptyString(userCredentials)) {
			params.put(USER_CREDENTIALS, userCredentials);
		}
		params.put(WHICH, logoutWhich);

		executePostRequest("/api/user/logout", params, callback);
	}
	
	public static void destroy(AsyncCallback<?> callback, String ifanAccessToken) {
		Map<String, String> params = getEmptyParams();
		params.put(USER_CREDENTIALS, ifanAccessToken);

		executePostRequest("/api/user/destroy", params, callback);
	}
	
	public static void getUserInfo(AsyncCallback<?> callback, String ifanAccessToken) {
		Map<String, String> params = getEmptyParams();
		params.put(USER_CREDENTIALS, ifanAccessToken);

		executePostRequest("/api/user/info", params, callback);
	}
	
	public static void getFriendsAssociate(AsyncCallback<?> callback, String ifanAccessToken, 
			String associateWhichId, String associateWhichName, String associateJsondata) {
		Map<String, String> params = getEmptyParams();
		params.put(USER_CREDENTIALS, ifanAccessToken);
		params.put(FAN_ASSOCIATE_ID, associateWhichId);
		params.put(FAN_ASSOCIATE_NAME, associateWhichName);
		params.put(FAN_ASSOCIATE_JSON_DATA, associateJsondata);

		executePostRequest("/api/user/friends/associate", params, callback);
	}
	
	/**
	 * The brand goes in the query string; the map passed along as well is dropped by the GET route
	 * in HttpUtils.
	 */
	public static void brandInitialize(AsyncCallback<?> callback, String brand) {
		Map<String, String> params = getEmptyParams();
		params.put(BRAND, brand);
		
		String getParamsString = getParamForGetRequests(params);
		executeGetRequest("/api/brand/initialize?" + getParamsString, params, callback);
	}
	
	/**
	 * brandAuthenticate and brandInitializeAuthenticate send the same parameters from
	 * getParamsForBrand and differ only in endpoint.
	 */
	public static void brandAuthenticate(AsyncCallback<?> callback, String brand,	String ifanAccesToken,
			String facebookUid, String facebookUserName, String facebookFriendsJsonData) {

		Map<String, String> params = getParamsForBrand(ifanAccesToken, brand, facebookUid, facebookUserName, facebookFriendsJsonData);
		executePostRequest("/api/brand/authenticated", params, callback);
	}

	public static void brandInitializeAuthenticate(AsyncCallback<?> callback, String brand,	String ifanAccesToken,
			String facebookUid, String facebookUserName, String facebookFriendsJsonData) {

		Map<String, String> params = getParamsForBrand(ifanAccesToken, brand, facebookUid, facebookUserName, facebookFriendsJsonData);
		executePostRequest("/api/brand/initialize-authenticated", params, callback);
	}
	
	/**
	 * Always sets credentials, brand, platform type, device id and app version. Hardware and OS
	 * are added only when non-empty. The three fan associate keys go together, only when
	 * ValidUtils.checkTextFieldsOnEmpty returns false for them.
	 */
	private static Map<String, String> getParamsForBrand(String userCredentials, String brand,	String facebookUid, String facebookUserName, String facebookJsonData) {
		AppManager app = AppManager.instance();
		Map<String, String> params = getEmptyParams();
		
		params.put(USER_CREDENTIALS, userCredentials);
		params.put(BRAND, brand);
		
		params.put(PLATFORM_TYPE, app.getPlatformType());
		params.put(PLATFORM_ID, app.getDeviceId());
		params.put(APP_VERSION, app.getBrandAppVersion());
		
		if (ValidUtils.isNotEmptyString(app.getPlatformHardware())) {
			params.put(PLATFORM_HARDWARE, app.getPlatformHardware());
		}
		
		if (ValidUtils.isNotEmptyString(app.getPlatformOS())) {
			params.put(PLATFORM_OS, app.getPlatformOS());
		}
		
		if (!ValidUtils.checkTextFieldsOnEmpty(facebookUid, facebookUserName, facebookJsonData)) {
			params.put(FAN_ASSOCIATE_ID, facebookUid);
			params.put(FAN_ASSOCIATE_NAME, facebookUserName);
			params.put(FAN_ASSOCIATE_JSON_DATA, facebookJsonData);
		}
		
		return params;
	}
	
	/**
	 * Passes null for every field except the credentials.
	 */
	public static void updateUserInfo(AsyncCallback<?> callback, String ifanAccessToken) {
		updateUserInfo(callback, ifanAccessToken, null, null, null, null, null, null, null, null);
	}
	
	public static void updateUserInfo(AsyncCallback<?> callback, String userCredentials, String email, String password, String username) {
		// Passes null for all social-account fields, so only the credentials, email, password and
		// name can be sent.
		updateUserInfo(callback, userCredentials, email, password, username, null, null, null, null, null);
	}

	/**
	 * <BASE_URL>/api/user/update
		user_credentials=[user_credentials] (required)
		user[email]=[email] (optional)
		user[password]=[password] (optional)
		user[name]=[name] (optional)
		user[facebook_uid]=[facebook_uid] (optional)
		user[facebook_oauth_token]=[facebook_oauth_token] (optional)
		user[twitter_uid]=[twitter_uid] (optional)
		user[twitter_oauth_token]=[twitter_oauth_token] (optional)
		user[twitter_oauth_secret]=[twitter_oauth_secret] (optional)
	 */
	public static void updateUserInfo(AsyncCallback<?> callback, String userCredentials, String email, String password, String username,
			String facebookUid, String facebookOauthToken, String twitterUid, String twitterOauthToken, String twitterOauthSecret) {
		Map<String, String> params = getEmptyParams();
		if (ValidUtils.isNotEmptyString(userCredentials)) {
			params.put(USER_CREDENTIALS, userCredentials);
		}

		if (ValidUtils.isNotEmptyString(email)) {
			params.put(USER_EMAIL, email);
		}
		if (ValidUtils.isNotEmptyString(password)) {
			params.put(USER_PASSWORD, password);
		}
		if (ValidUtils.isNotEmptyString(username)) {
			params.put(USER_NAME, username);
		}

		// The Facebook pair is sent only when both uid and token are non-empty, with the token
		// URL-decoded as in authenticateUsingFacebookData.
		if (isNotEmpty(facebookUid, facebookOauthToken)) {
			params.put(FACEBOOK_UID, facebookUid);
			facebookOauthToken = decode(facebookOauthToken);
			params.put(FACEBOOK_OAUTH_TOKEN, facebookOauthToken);
		}

		// The Twitter fields are sent all three or none.
		if (isNotEmpty(twitterUid, twitterOauthToken, twitterOauthSecret)) {
			params.put(TWITTER_UID, twitterUid);
			params.put(TWITTER_OAUTH_TOKEN, twitterOauthToken);
			params.put(TWITTER_OAUTH_SECRET, twitterOauthSecret);
		}

		executePostRequest("/api/user/update", params, callback);
	}
	
	/**
	 * The one-argument URLEncoder form encodes with the platform default charset and turns spaces
	 * into "+".
	 */
	public static String encode(String value) {
		return URLEncoder.encode(value);
	}

	public static String decode(String value) {
		return URLDecoder.decode(value);
	}

	/**
	 * Joins URL-encoded entries in map order: {brand=x, since=5} gives "brand=x&since=5". The
	 * trailing "&" is cut off, and an empty map gives "".
	 */
	private static String getParamForGetRequests(Map<String, String> params) {
		String result = "";
		
		if (params.size() != 0) {
			String[] keys = getKeys(params);
			String[] vals = getValues(params);
			
			for (int i = 0; i < keys.length; i++) {
				result += encode(keys[i]) + "=" + encode(vals[i]) + "&";
			}
			
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}
	
	/**
	 * Returns true only when at least one value is given and none is null or zero-length:
	 * ("7","42") is true, while ("7","") and no arguments are false.
	 */
	private static boolean isNotEmpty(String... values) {
		if (values.length != 0) {
			for (String value : values) {
				if (value == null || value.length() == 0) {
					return false;
				}
			}
		} else {
			return false;
		}
		
		return true;
	}
	
    /**
     * LinkedHashMap keeps insertion order, so the query string and the key and value arrays follow
     * the order of the put calls.
     */
    private static Map<String, String> getEmptyParams () {
        return new LinkedHashMap<String, String>();
	}

	/**
	 * HttpUtils.executeGetRequestAsync ignores the arrays built here, so any GET parameters must
	 * already be in url.
	 */
	private static void executeGetRequest(String url, Map<String, String> params, AsyncCallback<?> callback) {
		http().executeGetRequestAsync(urlWrapper(url), getKeys(params), getValues(params), callback);
	}

	/**
	 * An empty map yields zero-length arrays, which HttpUtils then sends as a GET rather than a
	 * POST.
	 */
	private static void executePostRequest(String url, Map<String, String> params, AsyncCallback<?> callback) {
		http().executePostRequestAsync(urlWrapper(url), getKeys(params), getValues(params), callback);
	}
	
	/**
	 * getKeys and getValues read the same map, so index i in one array matches index i in the
	 * other; a null map gives null arrays.
	 */
	private static String[] getKeys(Map<String, String> params) {
		return (params != null ? params.keySet().toArray(new String[]{}) : null);
	}
	
	private static String[] getValues(Map<String, String> params) {
		return (params != null ? params.values().toArray(new String[]{}) : null);
	}
}
