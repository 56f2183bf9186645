/*
 * Tests StoryView, which receives a StorySynopsisItem as an extra under the class's canonical
 * name. The web view loads the item's link, and the back and forward buttons move through the web
 * view's history only when there is any. The share dialog offers browser, email and cancel.
 * share() opens the dialog, presses one of its buttons and returns the dialog so callers can check
 * whether it closed.
 */
package com.selvibex.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.selvibex.TestApp;
import com.selvibex.core.R;
import com.selvibex.core.entities.StorySynopsisItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The story screen (job 9): the story's page, back and forward, and the share dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryViewTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	private static AlertDialog share(StoryView story, int button) {
		story.findViewById(R.id.share_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		return dialog;
	}

	@Test
	public void storyPageNavigatesAndShares() throws Exception {
		// The link points at the test server's port, so the page exists for the run.
		String link = "http://localhost:" + TestApp.server.getPort() + "/stories/city-1.html";
		StorySynopsisItem item = new StorySynopsisItem();
		item.setLink(link);
		Intent intent = new Intent(TestApp.app(), StoryView.class);
		intent.putExtra(StorySynopsisItem.class.getCanonicalName(), item);
		StoryView story = TestApp.launch(StoryView.class, intent);

		WebView page = story.findViewById(R.id.story_webview);
		assertEquals(link, shadowOf(page).getLastLoadedUrl());
		story.findViewById(R.id.back_arrow_button).performClick();
		// With no history, pressing back must not call goBack.
		assertEquals(0, shadowOf(page).getGoBackInvocations());
		shadowOf(page).pushEntryToHistory(link);
		// Two history entries let back step to the link and forward step to the "#more" entry
		// again.
		shadowOf(page).pushEntryToHistory(link + "#more");
		story.findViewById(R.id.back_arrow_button).performClick();
		assertEquals(link, page.copyBackForwardList().getCurrentItem().getUrl());
		story.findViewById(R.id.forward_arrow_button).performClick();
		assertEquals(link + "#more", page.copyBackForwardList().getCurrentItem().getUrl());

		// Choosing the browser closes the dialog and starts an ACTION_VIEW intent for the link.
		assertFalse(share(story, R.id.open_in_browser).isShowing());
		Intent browser = shadowOf(story).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());

		share(story, R.id.email_link);
		Intent chooser = shadowOf(story).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Email goes through a chooser that wraps an ACTION_SEND intent, whose text is the label,
		// the link and a newline.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Story synopsis link:" + link + "\n", mail.getStringExtra(Intent.EXTRA_TEXT));

		assertFalse(share(story, R.id.cancel).isShowing());
		// Cancel closes the dialog and starts nothing.
		assertTrue(shadowOf(story).getNextStartedActivity() == null);
	}

	@Test
	public void storyWithoutItemSharesNothing() throws Exception {
		// Launched with no item, neither the email button nor the browser button starts an
		// activity.
		StoryView story = TestApp.launch(StoryView.class);
		share(story, R.id.email_link);
		share(story, R.id.open_in_browser);
		assertTrue(shadowOf(story).getNextStartedActivity() == null);
	}
}
