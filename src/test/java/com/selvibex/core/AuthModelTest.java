/*
 * Checks the sign-in gate in two ways: by launching real screens and looking for the sign-in
 * dialog, and by asking AuthModel directly for each screen name and app type. Each test starts
 * from a fresh app with no user stored, unless the test stores one itself.
 */
package com.selvibex.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.selvibex.TestApp;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.views.NewsView;
import com.selvibex.core.views.TwitterView;
import com.selvibex.core.views.host.HostView;
import com.selvibex.majik.views.FacebookFriendsView;
import com.selvibex.majik.views.settings.SettingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sign-in gate (job 17): CommonView asks AuthModel on each start whether the screen needs a
 * signed-in user in this app type, and opens UserEditOperation when it does.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthModelTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/**
	 * A dialog counts only while it is still showing and only if it contains the user edit commit
	 * button, so other dialogs and dismissed ones are ignored.
	 */
	private static boolean signInShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.user_edit_commit_button) != null) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void hostAsksSignedOutUserToSignIn() {
		TestApp.launch(SettingsView.class);
		// The settings screen is not gated, so no sign-in dialog appears there, unlike HostView
		// below.
		assertFalse(signInShown());
		TestApp.launch(HostView.class);
		assertTrue(signInShown());
	}

	@Test
	public void signedInUserPassesTheGate() {
		UserItem ann = new UserItem();
		ann.setUserCredentials("creds");
		// Storing a user with credentials before the launch is what lets HostView open without the
		// dialog.
		AppManager.instance().user().storeUserData(ann);
		TestApp.launch(HostView.class);
		assertFalse(signInShown());
	}

	@Test
	public void radioAppGatesOnlyTheHost() {
		AuthModel model = AuthModel.instance();
		// For the radio app type only HostView is gated. The other screens, the radio_access name
		// and the same HostView under another app type all give false.
		assertTrue(model.isAuthenticationRequired("radio", HostView.class.getCanonicalName()));
		for (Class<?> open : new Class<?>[] { TwitterView.class, NewsView.class, FacebookFriendsView.class, SettingsView.class }) {
			assertFalse(model.isAuthenticationRequired("radio", open.getCanonicalName()));
		}
		assertFalse(model.isAuthenticationRequired("radio", "radio_access"));
		assertFalse(model.isAuthenticationRequired("other", HostView.class.getCanonicalName()));
	}
}
