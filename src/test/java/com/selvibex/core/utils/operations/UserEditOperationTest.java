/*
 * Drives the sign-in and account dialog that UserEditOperation.perform shows over SettingsView.
 * open() shows a fresh dialog and keeps a reference to it. commit() types the non-null values,
 * presses commit and idles so that checks and alerts run. refusal() then reads any error alert.
 * Signed out, the name frame is hidden and email and password must both pass; once signed in, only
 * the fields that are filled are checked, and a commit updates the account through the server.
 */
package com.selvibex.core.utils.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.majik.views.settings.SettingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign in and account editing (job 15): the field rules, then authenticate or updateUserInfo
 * against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserEditOperationTest {
	private SettingsView screen;
	/**
	 * Fetched once and read again after each commit, so the assertions see the updates the dialog
	 * stored.
	 */
	private UserDataManager user;
	private Dialog dialog;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		screen = TestApp.launch(SettingsView.class);
		user = AppManager.instance().user();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	private void open() {
		new UserEditOperation(screen).perform();
		// Taken right after perform, before any error alert can become the latest dialog.
		dialog = ShadowDialog.getLatestDialog();
	}

	/** Commits the fields given in the open dialog (null leaves a field as bound). */
	private void commit(String name, String email, String password) {
		int[] ids = { R.id.user_edit_name_text, R.id.user_edit_email_text, R.id.user_edit_password_text };
		String[] values = { name, email, password };
		for (int i = 0; i < 3; i++) {
			// A null value keeps the field's current text, so sign-in never touches the name.
			if (values[i] != null) {
				((EditText) dialog.findViewById(ids[i])).setText(values[i]);
			}
		}
		dialog.findViewById(R.id.user_edit_commit_button).performClick();
		// Idling runs the commit's checks and shows any alert before the caller asserts.
		TestApp.idle();
	}

	/** The message of the error dialog the last commit showed, or null when it passed the checks. */
	private String refusal() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// Returns null when the latest dialog is not an alert, such as the edit dialog itself, or
		// when the alert is already closed.
		return latest instanceof AlertDialog && latest.isShowing()
				? shadowOf((AlertDialog) latest).getMessage().toString() : null;
	}

	private void signIn() {
		open();
		commit(null, "ann@example.com", "secret");
		// A sign-in counts as done only when the dialog closes.
		assertTrue(TestApp.waitFor(() -> !dialog.isShowing()));
	}

	@Test
	public void signsInThenUpdatesAccount() {
		signIn();
		assertTrue(user.isAuthenticated());
		assertTrue(user.isLoggedInLocally());
		assertEquals("ann@example.com", user.getEmail());

		open();
		// Only the name is changed, and the email must keep its signed-in value.
		commit("Annie", null, null);
		assertTrue(TestApp.waitFor(() -> !dialog.isShowing()));
		assertEquals("Annie", user.getName());
		assertEquals("ann@example.com", user.getEmail());
	}

	@Test
	public void wrongPasswordShowsErrorAndKeepsDialog() {
		open();
		commit(null, "ann@example.com", "wrong");
		// A failed sign-in shows a toast, not an alert; the dialog stays open and the user stays
		// unauthenticated.
		assertTrue(TestApp.waitFor(() -> "Sign-in failed".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(dialog.isShowing());
		assertFalse(user.isAuthenticated());
	}

	@Test
	public void signedOutNeedsValidEmailAndPassword() {
		open();
		assertEquals(View.GONE, dialog.findViewById(R.id.user_name_frame).getVisibility());
		// The checks run in this order: all empty, then missing email, invalid email, missing
		// password, and finally password length.
		commit(null, "", "");
		assertEquals("Please fill in the fields", refusal());
		commit(null, "", "secret");
		assertEquals("Please enter your email address", refusal());
		commit(null, "ann@example", "secret");
		assertEquals("The email address is not valid", refusal());
		commit(null, "ann@example.com", "");
		assertEquals("Please enter your password", refusal());
		commit(null, "ann@example.com", "abc");
		assertEquals("The password must be 4 to 15 characters long", refusal());
	}

	@Test
	public void signedInChecksOnlyFilledFields() {
		signIn();
		open();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.user_name_frame).getVisibility());
		// Signed in, empty fields are skipped, but an all-empty commit is still refused. A filled
		// but invalid email, or a short password, is refused on its own.
		commit("", "", "");
		assertEquals("Please fill in the fields", refusal());
		commit("", "ann.example.com", "");
		assertEquals("The email address is not valid", refusal());
		commit("", "", "abc");
		assertEquals("The password must be 4 to 15 characters long", refusal());
	}
}
