/*
 * Swaps the HttpUtils behind AppHttpUtils for a recorder that keeps only the method, URL and
 * parameter arrays of the latest request, and never calls the callback. Because each request
 * overwrites the last, every assertion must directly follow the call it checks. form() flattens
 * the recorded arrays into "name=value" pairs joined by "&", so a whole request body can be
 * compared as one string.
 */
package com.selvibex.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.api.AsyncCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The parameters AppHttpUtils builds, as HttpUtils is handed them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHttpUtilsTest {
	/**
	 * Overwritten by every recorded request and never cleared between calls.
	 */
	private String method;
	private String url;
	private String[] names;
	private String[] values;
	private String host;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		// Read after TestApp.start so that it matches the host AppHttpUtils uses in this run.
		host = AppManager.instance().getFullHostUrl();
		// Installed before each test, so no request in these tests reaches a network.
		AppHttpUtils.setHttp(new HttpUtils() {
			@Override
			public void executeGetRequestAsync(String baseUrl, String[] n, String[] v, AsyncCallback<?> callback) {
				record("GET", baseUrl, n, v);
			}

			@Override
			public void executePostRequestAsync(String baseUrl, String[] n, String[] v, AsyncCallback<?> callback) {
				record("POST", baseUrl, n, v);
			}
		});
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	private void record(String method, String url, String[] names, String[] values) {
		this.method = method;
		this.url = url;
		this.names = names;
		this.values = values;
	}

	/** The recorded form as "name=value" pairs in order. */
	private String form() {
		StringBuilder form = new StringBuilder();
		// names and values are parallel arrays. Call this only after a request that records a
		// names array, because GET requests record null.
		for (int i = 0; i < names.length; i++) {
			form.append(i > 0 ? "&" : "").append(names[i]).append('=').append(values[i]);
		}
		return form.toString();
	}

	@Test
	public void optionalValuesAreLeftOut() {
		// The text "null" and the empty string count as absent, like null. The facebook uid is
		// dropped when its token is missing, and the twitter values are dropped when the secret is
		// missing, so only credentials and the name remain.
		AppHttpUtils.updateUserInfo(null, "creds", "null", "", "Ann", "100", null, "500", "token", null);
		assertEquals(host + "/api/user/update", url);
		assertEquals("user_credentials=creds&user[name]=Ann", form());
		AppHttpUtils.updateUserInfo(null, "creds", null, null, null, "100", "fb-a%2Bb", "500", "token", "secret");
		// The facebook token arrives URL-decoded, so "%2B" becomes "+".
		assertEquals("user_credentials=creds&user[facebook_uid]=100&user[facebook_oauth_token]=fb-a+b"
				+ "&user[twitter_uid]=500&user[twitter_oauth_token]=token&user[twitter_oauth_secret]=secret", form());
		AppHttpUtils.logout(null, null, "facebook");
		// A logout sends only the "which" parameter, as a POST.
		assertEquals("POST which=facebook", method + " " + form());
		AppHttpUtils.getRecurring(null, "creds", "majik", "", null, null, null, null);
		assertEquals("brand=majik&user_credentials=creds", form());
		AppHttpUtils.brandInitializeAuthenticate(null, "majik", "creds", "100", "", "[]");
		// An empty uid and a "[]" list both leave out every fan_associate parameter.
		assertFalse(form(), form().contains("fan_associate"));
	}

	@Test
	public void pollUpdateKeyCarriesThePollId() {
		AppHttpUtils.getRecurring(null, "creds", "majik", "2", "1", "7", "120", "1700000000");
		assertEquals(host + "/api/brand/recurring", url);
		// The poll id "7" becomes the key inside poll_update, and "120" is its value. Brand and
		// credentials come first, and since comes last.
		assertEquals("brand=majik&user_credentials=creds&sequence[poll]=2&sequence[offer]=1&poll_update[7]=120&since=1700000000", form());
		// An empty poll update value drops poll_update even when an id is given, and null
		// sequences and since are dropped too.
		AppHttpUtils.getRecurring(null, "creds", "majik", null, null, "7", "", null);
		assertEquals("brand=majik&user_credentials=creds", form());
	}

	@Test
	public void getRequestsCarryTheirParametersInTheUrl() {
		AppHttpUtils.getNewPolls(null, "1700000000", "creds");
		assertEquals("GET", method);
		assertEquals(host + "/polls/since/json?timestamp=1700000000&user_credentials=creds", url);
		// GET requests carry their parameters in the URL itself and pass no names array.
		assertNull(names);
		AppHttpUtils.brandInitialize(null, "majik");
		assertEquals(host + "/api/brand/initialize?brand=majik", url);
		// Values are URL-encoded, and the log shows no query.
		AppHttpUtils.getPolls(null, "a+b c");
		// Values are form-encoded: "+" becomes "%2B" and the space becomes "+".
		assertEquals(host + "/polls.json?user_credentials=a%2Bb+c", url);
		// Every log line is checked, so the credentials parameter must not appear in any logged
		// message.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("user_credentials"));
		}
	}
}
