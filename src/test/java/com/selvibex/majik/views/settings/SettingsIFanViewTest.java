/*
 * Drives the server settings activity under Robolectric, and starts each test with a signed-in
 * user so that clearing it can be seen. Both key tests type a key through one helper. A known key
 * must change the host and how URLs are built, sign the user out and close the screen. The same
 * key with a capital letter must change nothing and show an error instead. The logout test fills
 * several separate stores, clicks Logout once and checks each of them.
 */
package com.selvibex.majik.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.HostModel;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.blockedusers.BlockedUserKeeper;
import com.selvibex.core.entities.DealItem;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.FileUtils;
import com.selvibex.facebook.SessionStore;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Server settings (job 16): brand, version and host; the server switch by key; Logout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsIFanViewTest {
	private SettingsIFanView screen;
	private UserDataManager user;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		screen = TestApp.launch(SettingsIFanView.class);
		user = AppManager.instance().user();
		// This user with credentials is the starting state: the unknown-key test expects it to be
		// kept, and the other two expect it to be gone.
		UserItem ann = new UserItem();
		ann.setUserCredentials("creds");
		ann.setName("Ann");
		user.storeUserData(ann);
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/**
	 * Clicks the logo button, fills the key field, then submits, in that order; both key tests use
	 * it, so they differ only in the key they pass.
	 */
	private void submit(String key) {
		screen.findViewById(R.id.settings_ifan_logo_btn).performClick();
		((EditText) screen.findViewById(R.id.settings_url_edittext)).setText(key);
		screen.findViewById(R.id.settings_submit_button).performClick();
	}

	@Test
	public void knownKeySwitchesServerAndClearsUser() {
		assertEquals("majik  1.0", ((TextView) screen.findViewById(R.id.settings_brand_version_textview)).getText().toString());
		assertEquals("localhost:" + TestApp.server.getPort(),
				((TextView) screen.findViewById(R.id.settings_databee_host)).getText().toString());
		submit("dev");
		assertEquals("railsdev.server.example", AppManager.instance().getHostUrl());
		assertEquals("http://railsdev.server.example/topics", AppHttpUtils.urlWrapper("/topics"));
		assertFalse(user.isAuthenticated());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void unknownKeyShowsErrorAndKeepsServer() {
		// Matches the known key "dev" except for the capital D, so key lookup is expected to be
		// case sensitive.
		submit("Dev");
		TestApp.idle();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unknown server key", shadowOf(error).getMessage().toString());
		assertEquals("localhost:" + TestApp.server.getPort(), AppManager.instance().getHostUrl());
		assertTrue(user.isAuthenticated());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void logoutClearsUserVotesBlockedUsersHostAndFacebook() throws Exception {
		Facebook session = new Facebook();
		session.authorize(screen, null, values -> { });
		SessionStore.save(session, screen);
		user.setLoggedInFacebook(true);
		FileUtils.savePollVote(screen, 1);
		BlockedUserKeeper.instance().addToBlockedUsers("spam_bot");
		DealItem deal = new DealItem();
		deal.setId(1);
		HostModel.instance().addDeals(Collections.singletonList(deal));

		screen.findViewById(R.id.settings_logout_button).performClick();
		TestApp.idle();
		assertFalse(user.isAuthenticated());
		assertFalse(user.isLoggedInFacebook());
		assertFalse(FileUtils.isPollVoted(screen, 1));
		assertTrue(BlockedUserKeeper.instance().getBlockedUser().isEmpty());
		assertTrue(HostModel.instance().getDeals().isEmpty());
		// A new session holds no token, so isSessionValid can only be true through what restore
		// reads back.
		Facebook restored = new Facebook();
		SessionStore.restore(restored, screen);
		assertFalse(restored.isSessionValid());
	}
}
