/*
 * Exercises the host screen and its sub-menus against TestApp's server: category rows, a deal's
 * web page, and poll voting, checking both the on-screen percentages and the count the server
 * stores. openHost is the usual entry point: it lets SetupView run until HostModel holds both
 * polls, then opens HostView and signs in at the dialog it shows. open taps a row by position. On
 * HostView it follows to the sub-menu activity, while inside a sub-menu the rows change within the
 * same activity.
 */
package com.selvibex.core.views.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.HostModel;
import com.selvibex.core.R;
import com.selvibex.core.utils.FileUtils;
import com.selvibex.majik.views.SetupView;
import com.selvibex.majik.views.settings.SettingsView;

import java.net.URL;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host content (jobs 10 and 11): HostView's categories from HostModel, filled by the recurring
 * call, and HostSubMenu's deals and polls against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HostViewTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** Signs in as the stand-in's Ann through the sign-in dialog (UserEditOperation) shown last. */
	public static void signIn() {
		// Takes the most recent dialog, so it must run right after the screen showing the sign-in
		// dialog opens.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.user_edit_email_text)).setText("ann@example.com");
		((EditText) dialog.findViewById(R.id.user_edit_password_text)).setText("secret");
		dialog.findViewById(R.id.user_edit_commit_button).performClick();
		// Waits both for the authenticated user and for the dialog to close, so the caller sees
		// the host content rather than the sign-in gate.
		assertTrue(TestApp.waitFor(() -> AppManager.instance().user().isAuthenticated() && !dialog.isShowing()));
	}

	/** Starts the app from its launcher and opens the host screen, signing in at its gate. */
	static HostView openHost() throws Exception {
		TestApp.follow(TestApp.launch(SetupView.class));
		// Two polls show that the recurring call has filled HostModel; opening HostView earlier
		// could show no rows.
		assertTrue(TestApp.waitFor(() -> HostModel.instance().getPolls().size() == 2));
		HostView host = TestApp.launch(HostView.class);
		signIn();
		return host;
	}

	/** Taps a row of the host list; on HostView, follows to the HostSubMenu it opens. */
	public static Activity open(Activity screen, int row) throws Exception {
		ListView list = screen.findViewById(R.id.host_list_view);
		// The clicked view is null and the id is 0; only the position picks the row.
		list.performItemClick(null, row, 0);
		// HostView starts a new activity for a category; a sub-menu opens items in place, so the
		// same screen is returned.
		return screen instanceof HostView ? TestApp.follow(screen) : screen;
	}

	@Test
	public void categoriesOpenTheirItemsAndADealItsPage() throws Exception {
		HostView host = openHost();
		// describe renders each row as its index line followed by its indented texts.
		assertTrue(TestApp.describe(host).contains("row 0:\n    Deals\n  row 1:\n    Polls\n"));
		Activity deals = open(host, 0);
		assertTrue(TestApp.describe(deals).contains("20% off concert tickets\n  row 1:\n    Free Tidepool T-shirt"));
		open(deals, 1);
		WebView page = deals.findViewById(R.id.host_content_web_view);
		// The deal page is loaded from the test server's own port, so the expected URL is built
		// from TestApp.server.getPort().
		assertEquals("http://localhost:" + TestApp.server.getPort() + "/deals/2.html", shadowOf(page).getLastLoadedUrl());

		// A category without items gets no row; with the server gone, the recurring call adds none.
		HostModel.instance().getDeals().clear();
		// With the server stopped, the new HostView can only use what HostModel already holds.
		TestApp.stop();
		String rows = TestApp.describe(TestApp.launch(HostView.class));
		assertTrue(rows.contains("row 0:\n    Polls\n") && !rows.contains("Deals"));
	}

	@Test
	public void hostOpenedEmptyShowsItsRowsWhenTheRecurringAnswerComes() throws Exception {
		TestApp.follow(TestApp.launch(SetupView.class));
		assertTrue(TestApp.waitFor(() -> HostModel.instance().getPolls().size() == 2));
		// Settings, server settings, Logout: HostModel is emptied.
		SettingsView settings = TestApp.launch(SettingsView.class);
		// ifan_button opens the server settings screen; its logout button is pressed after
		// following to that screen.
		settings.findViewById(R.id.ifan_button).performClick();
		TestApp.follow(settings).findViewById(R.id.settings_logout_button).performClick();
		// HostModel is empty straight after the click, before any new recurring answer.
		assertTrue(HostModel.instance().getPolls().isEmpty());
		HostView host = TestApp.launch(HostView.class);
		signIn();
		// The rows appear once the recurring call refills HostModel after sign-in, so the test
		// waits rather than checking at once.
		assertTrue(TestApp.waitFor(() -> TestApp.describe(host).contains("row 0:\n    Deals\n  row 1:\n    Polls\n")));
	}

	@Test
	public void pollVoteIsCountedByTheServerAndShowsResults() throws Exception {
		Activity polls = open(openHost(), 1);
		open(polls, 1);
		assertTrue(TestApp.describe(polls).contains("Should we play more jazz?\n  Yes\n  No\n"));
		RadioGroup options = polls.findViewById(R.id.poll_vote_container);
		((RadioButton) options.getChildAt(0)).setChecked(true);
		polls.findViewById(R.id.submit_vote_button).performClick();
		// Yes had 10 votes and No 4: 11 of 15 after the vote.
		assertTrue(TestApp.waitFor(() -> TestApp.describe(polls).contains("Yes\n  73%\n  No\n  26%\n")));
		// The poll at row 1 is recorded on the device as voted under id 2.
		assertTrue(FileUtils.isPollVoted(polls, 2));
		URL stored = new URL("http://localhost:" + TestApp.server.getPort() + "/polls.json");
		JSONArray answer = new JSONArray(new String(stored.openStream().readAllBytes(), "UTF-8"));
		// Index 1 of the server's poll list is the voted poll, and its first option, Yes, went
		// from 10 to 11 votes.
		assertEquals(11, answer.getJSONObject(1).getJSONObject("poll").getJSONArray("poll_options").getJSONObject(0).getInt("votes"));
	}

	@Test
	public void votedPollOpensOnResultsUntilVotesAreReset() throws Exception {
		Activity polls = open(openHost(), 1);
		// Marks poll 1 as voted only on the device; the server's counts are untouched.
		FileUtils.savePollVote(polls, 1);
		open(polls, 0);
		// No voting buttons: a poll already voted opens straight on its results.
		assertNull(polls.findViewById(R.id.poll_vote_container));
		assertTrue(TestApp.describe(polls).contains("Morning Mix\n  37%\n  Night Beats\n  62%\n"));
		polls.onBackPressed();

		// With the stored votes reset, the same poll opens on its two options again, and cancel
		// goes back to the list.
		FileUtils.resetPollVotes(polls);
		open(polls, 0);
		assertEquals(2, ((RadioGroup) polls.findViewById(R.id.poll_vote_container)).getChildCount());
		polls.findViewById(R.id.cancel_vote_button).performClick();
		assertTrue(polls.findViewById(R.id.host_list_view).isShown());
	}
}
