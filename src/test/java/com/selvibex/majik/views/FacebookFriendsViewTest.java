/*
 * Runs the Facebook friends screen and its connect screen against TestApp's server. setUp builds
 * and starts the friends screen, which opens the connect screen. connect() presses the Facebook
 * button, waits for the connect screen to close, and pauses and resumes the friends screen so that
 * it loads again. The tests cover the signed-in user, the friends' order and stored format,
 * attaching Facebook to an existing account, cancelling, login events after the screens are gone,
 * an unreachable server, and turning Graph friends into the server's format.
 */
package com.selvibex.majik.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.android.Facebook;
import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.facebook.SessionEvents;
import com.selvibex.facebook.SessionStore;

import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends (job 13): the Facebook connect screen signs in through the stand-in, then the friends
 * come from the Graph through the server's associate call.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsViewTest {
	/**
	 * The controller is kept so tests can pause and resume the friends screen after the connect
	 * screen returns.
	 */
	private ActivityController<FacebookFriendsView> friends;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		// setup runs create, start and resume, so by now the friends screen has started the
		// connect screen.
		friends = Robolectric.buildActivity(FacebookFriendsView.class).setup();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** Opens the connect screen the friends screen started and clicks its Facebook button. */
	private void connect() throws Exception {
		FacebookConnectView connect = (FacebookConnectView) TestApp.follow(friends.get());
		// The connect screen's buttons sit in a dialog, taken as the latest one shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.facebook_authenticate_button).performClick();
		assertTrue(TestApp.waitFor(connect::isFinishing));
		// Pausing and resuming makes the friends screen load again, now that the session exists.
		friends.pause().resume();
	}

	@Test
	public void connectSignsInAndListsFriendsByLastOnlineTime() throws Exception {
		connect();
		UserDataManager user = AppManager.instance().user();
		assertTrue(user.isLoggedInFacebook());
		assertEquals("100", user.getFacebookUID());
		assertEquals("Ann", user.getName());
		// Three rows mean that all friends from the associate call have arrived.
		assertTrue(TestApp.waitFor(() -> TestApp.describe(friends.get()).contains("row 2:")));
		String shown = TestApp.describe(friends.get());
		// Cid was online on Dec 3, Bob on Dec 1, Dee never.
		assertTrue(shown, shown.matches("(?s).*row 0:\n *Cid\n.*row 1:\n *Bob\n.*row 2:\n *Dee\n *Unknown date\n.*"));
		// The stored order is Bob, Cid, Dee, which differs from the order shown by online time.
		assertEquals("[{\"facebook_uid\":\"101\",\"name\":\"Bob\"},{\"facebook_uid\":\"102\",\"name\":\"Cid\"},"
				+ "{\"facebook_uid\":\"103\",\"name\":\"Dee\"}]", user.getFacebookFriends());
	}

	@Test
	public void connectAttachesFacebookToSignedInAccount() throws Exception {
		UserDataManager user = AppManager.instance().user();
		// Signs in as Bob first and stores the user data the server returns, so that connect has
		// an account to attach Facebook to.
		AppHttpUtils.authenticate(new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				user.storeUserData(JSONParserUtils.instance().getUserData(result));
			}
		}, "bob@example.com", "bobpass");
		assertTrue(TestApp.waitFor(user::isAuthenticated));
		connect();
		assertTrue(user.isLoggedInFacebook());
		// The name stays Bob's while the Facebook uid 100 is added.
		assertEquals("Bob", user.getName());
		assertEquals("100", user.getFacebookUID());
	}

	@Test
	public void cancelClosesBothScreens() throws Exception {
		FacebookConnectView connect = (FacebookConnectView) TestApp.follow(friends.get());
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		assertTrue(connect.isFinishing());
		assertEquals(1, shadowOf(connect).getResultCode());
		// The result is handed to the friends screen by hand with request code 1; on receiving it,
		// the friends screen finishes too.
		shadowOf(friends.get()).callOnActivityResult(1, 1, null);
		assertTrue(friends.get().isFinishing());
	}

	@Test
	public void closedConnectScreensIgnoreLaterLogins() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(FacebookConnectView.class,
				com.selvibex.facebook.FacebookConnectView.class)) {
			// Each connect screen class runs through its full lifecycle and is destroyed before
			// the event.
			Robolectric.buildActivity(screen).setup().pause().stop().destroy();
		}
		SessionEvents.onLoginError("The Facebook session is not valid");
		// No toast: the destroyed screens don't react to the login error.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void unreachableServerShowsFriendsError() throws Exception {
		// Signed in to Facebook, whose Graph answers, while the brand server can't be reached.
		Facebook session = new Facebook();
		// Authorizes with a null activity and a listener that does nothing, then saves the session
		// through SessionStore.
		session.authorize(null, null, values -> { });
		SessionStore.save(session, TestApp.app());
		AppManager.instance().user().setLoggedInFacebook(true);
		ServerSocket socket = new ServerSocket(0);
		// The port comes from a bound socket that is closed right after, leaving a port nothing
		// listens on.
		AppManager.instance().setSettingsServerUrl("localhost:" + socket.getLocalPort());
		socket.close();
		// Resuming makes the screen fetch friends, which fails at the server.
		friends.pause().resume();
		String error = TestApp.app().getString(R.string.facebook_get_friend_error);
		assertTrue(TestApp.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void graphFriendsBecomeServerFormat() throws Exception {
		JSONParserUtils parser = JSONParserUtils.instance();
		// Each Graph id becomes facebook_uid as a string, numeric ids included. A null name is
		// dropped, and an entry without an id is left out.
		assertEquals("[{\"facebook_uid\":\"7\",\"name\":\"Al\"},{\"facebook_uid\":\"8\"}]", parser.changeJsonFriendsFormat(
				new JSONObject("{\"data\":[{\"id\":\"7\",\"name\":\"Al\"},{\"id\":8,\"name\":null},{\"name\":\"No id\"}]}")).toString());
		// A Graph error answer, which has no data array, gives an empty list.
		assertEquals("[]", parser.changeJsonFriendsFormat(new JSONObject("{\"error\":{\"message\":\"Invalid token\"}}")).toString());
	}
}
