/*
 * Checks the general settings activity under Robolectric: the account and e-mail lines before and
 * after editing, the feedback mail, the link to the server settings screen, and one button that
 * signs in to Facebook and then out. Work that finishes later is awaited with TestApp.waitFor. Its
 * result is asserted, so a condition that never holds fails the test instead of letting later
 * checks run on a stale screen.
 */
package com.selvibex.majik.views.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (job 14): the account shown and edited, feedback, the server settings screen, and the
 * Facebook button's login and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
	private SettingsView settings;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		settings = TestApp.launch(SettingsView.class);
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void showsAndEditsAccountSendsFeedbackAndOpensServerSettings() throws Exception {
		assertEquals("Not set", text(R.id.settings_account_text));
		assertEquals("Not set", text(R.id.settings_email_text));

		settings.findViewById(R.id.settings_edit_button).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.user_edit_email_text)).setText("ann@example.com");
		((EditText) edit.findViewById(R.id.user_edit_password_text)).setText("secret");
		edit.findViewById(R.id.user_edit_commit_button).performClick();
		assertTrue(TestApp.waitFor(() -> !edit.isShowing()));
		// Only e-mail and password were typed, so the name Ann has to come from the account behind
		// these credentials, not from the form.
		assertEquals("Ann", text(R.id.settings_account_text));
		assertEquals("ann@example.com", text(R.id.settings_email_text));

		settings.findViewById(R.id.settings_send_feedback_button).performClick();
		// The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, so
		// action, address and subject are read from the inner intent.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("android majik 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		settings.findViewById(R.id.ifan_button).performClick();
		assertEquals(SettingsIFanView.class, TestApp.follow(settings).getClass());
	}

	@Test
	public void facebookButtonLogsInAndOut() throws Exception {
		UserDataManager user = AppManager.instance().user();
		// The same button signs in when signed out and signs out when signed in. The Facebook
		// class here completes sign-in at once, with no dialog, so only the later steps need
		// waiting for.
		settings.findViewById(R.id.settings_facebook_logout_button).performClick();
		assertTrue(TestApp.waitFor(user::isLoggedInFacebook));
		assertEquals("100", user.getFacebookUID());
		assertEquals("Ann", text(R.id.settings_account_text));

		settings.findViewById(R.id.settings_facebook_logout_button).performClick();
		assertTrue(TestApp.waitFor(() -> !user.isLoggedInFacebook()));
		assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
	}
}
