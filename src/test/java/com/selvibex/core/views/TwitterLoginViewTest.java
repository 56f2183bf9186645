/*
 * Tests Twitter login and logout from the settings button, using OAuth pages served by the test
 * server. login() completes the TwitterLoginView that any screen started and returns its result
 * code, and other tests use it too. The button image switches between a connect and a logout
 * drawable as the state changes. A user already signed in by email keeps the same credentials
 * after linking Twitter.
 */
package com.selvibex.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.majik.views.settings.SettingsView;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Twitter login through the stand-in's OAuth, and logout from the settings (job 6).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginViewTest {
	private SettingsView settings;
	private ImageButton button;
	/**
	 * The same manager object is read after each step, so it reflects the stored login state.
	 */
	private UserDataManager user;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		settings = TestApp.launch(SettingsView.class);
		button = settings.findViewById(R.id.settings_tweeter_button);
		user = AppManager.instance().user();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void settingsTwitterButtonLogsInThroughOAuthAndLogsOut() throws Exception {
		// The click starts TwitterLoginView, and login() drives it to the end.
		button.performClick();
		assertEquals(3, login(settings));
		assertTrue(user.isLoggedInTwitter());
		assertNotNull(user.getUserCredentials());
		assertNotNull(user.getTwitterOauthToken());
		// After login the button shows the logout drawable.
		assertEquals(R.drawable.logout_of_twitter, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		// Logout completes asynchronously, so waitFor polls before the connect drawable is
		// checked.
		assertTrue(TestApp.waitFor(() -> !user.isLoggedInTwitter()));
		assertEquals(R.drawable.btn_connect_with_twitter, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void signedInUserKeepsTheAccount() throws Exception {
		AppHttpUtils.authenticate(new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				user.storeUserData(JSONParserUtils.instance().getUserData(result));
			}
		}, "bob@example.com", "bobpass");
		// Waits until the email sign-in is stored, then keeps the credentials so the Twitter login
		// can be shown not to replace them.
		assertTrue(TestApp.waitFor(user::isAuthenticated));
		String credentials = user.getUserCredentials();
		button.performClick();
		assertEquals(3, login(settings));
		assertEquals("Bob", user.getName());
		assertEquals(credentials, user.getUserCredentials());
		assertNotNull(user.getTwitterOauthToken());
	}

	/**
	 * Runs the TwitterLoginView the screen started: fetches the authorize page given to its web view,
	 * hands the page's allow link to the view's WebViewClient as the web view would, and gives the
	 * result back to the screen. Returns the result code.
	 */
	public static int login(Activity from) throws Exception {
		// follow returns the activity the screen started, which must be the Twitter login view.
		Activity login = TestApp.follow(from);
		WebView web = login.findViewById(R.id.twitter_oauth_internal_webview);
		// The view sets its URL asynchronously, so waitFor polls until one is recorded.
		assertTrue(TestApp.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		String page;
		// The shadow web view only records the URL, so the authorize page is fetched here with
		// URL.openStream.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// Finds the href of the element with id "allow"; the regex expects the id attribute
		// directly before href.
		Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]*)\"").matcher(page);
		assertTrue(page, allow.find());
		// The href is HTML-escaped, so "&amp;" is turned back into "&". The view's WebViewClient
		// must return true, meaning it handled the callback itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allow.group(1).replace("&amp;", "&")));
		assertTrue(TestApp.waitFor(login::isFinishing));
		// The login's own intent identifies the request, and its result code goes back to the
		// starting screen with no result data.
		shadowOf(from).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		// Idling lets the screen's result handling, such as opening the tweet dialog, run before
		// the code is returned.
		TestApp.idle();
		return shadowOf(login).getResultCode();
	}
}
