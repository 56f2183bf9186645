/*
 * Runs tweet, reply and retweet from the tweets screen against the test server. setUp follows
 * SetupView to TwitterView and waits until TwitterViewTest.shown reports the timeline loaded.
 * While logged out of Twitter, each action first shows a dialog whose authenticate button starts
 * the login, and TwitterLoginViewTest.login completes that login and returns its result code. The
 * compose dialog opens only after the result comes back, and a posted tweet is checked by
 * launching a fresh TwitterView and reading its list.
 */
package com.selvibex.core.utils.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvibex.TestApp;
import com.selvibex.core.R;
import com.selvibex.core.views.TweetView;
import com.selvibex.core.views.TwitterLoginViewTest;
import com.selvibex.core.views.TwitterView;
import com.selvibex.core.views.TwitterViewTest;
import com.selvibex.majik.views.SetupView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.Tweet;

/**
 * Tweet, retweet and reply, with the Twitter login first when needed (job 5).
 */
@RunWith(RobolectricTestRunner.class)
public class TweetOperationTest {
	private TwitterView screen;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		screen = (TwitterView) TestApp.follow(TestApp.launch(SetupView.class));
		assertTrue(TestApp.waitFor(() -> TwitterViewTest.shown(screen)));
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void loggedOutTweetConnectsFirstThenPostsWithTheHashTags() throws Exception {
		screen.findViewById(R.id.tweet_now_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.twitter_authenticate_button).performClick();
		// The login must report result code 3 before the tweet dialog is expected to appear.
		assertEquals(3, TwitterLoginViewTest.login(screen));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tweet", text(dialog, R.id.tweet_title_textview));
		// The empty tweet is refused and posts nothing.
		dialog.findViewById(R.id.tweet_send_button).performClick();
		// The refusal is shown as an alert carrying the empty_fields_error string, and the dialog
		// stays open.
		assertEquals(screen.getString(R.string.empty_fields_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) dialog.findViewById(R.id.tweet_edittext)).setText("Great show tonight");
		dialog.findViewById(R.id.tweet_send_button).performClick();
		// The dialog closes only once the post has gone through, so waitFor polls for it.
		assertTrue(TestApp.waitFor(() -> !dialog.isShowing()));
		// A new screen loads the timeline again, so the posted tweet is read back from the server.
		TwitterView later = TestApp.launch(TwitterView.class);
		assertTrue(TestApp.waitFor(() -> TwitterViewTest.shown(later)));
		assertEquals(Arrays.asList("ann_tw", "dj_max", "lisa_k", "tom_b"), TwitterViewTest.authors(later));
		// The item at list position 1 is expected to be the tweet just posted.
		Tweet newest = (Tweet) ((ListView) later.findViewById(R.id.twitter_list_view)).getItemAtPosition(1);
		// The hash tag is appended to the typed text after one space.
		assertEquals("Great show tonight #tidepool", newest.getText());
	}

	@Test
	public void replyWaitsForTheLoginAndRetweetQuotesTheTweet() throws Exception {
		TweetView tweet = TwitterViewTest.open(screen, "dj_max");
		tweet.findViewById(R.id.tweet_reply_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.twitter_authenticate_button).performClick();
		assertEquals(3, TwitterLoginViewTest.login(tweet));
		Dialog reply = ShadowDialog.getLatestDialog();
		// The reply dialog opens by itself once the login result arrives, prefilled with "@", the
		// author and a trailing space.
		assertTrue(reply.isShowing());
		assertEquals("@dj_max ", text(reply, R.id.tweet_edittext));
		// Cancelling first makes sure the next latest dialog is the retweet dialog; because the
		// user is now logged in, no login step comes before it.
		reply.findViewById(R.id.tweet_cancel_button).performClick();

		tweet.findViewById(R.id.tweet_retweet_button).performClick();
		Dialog retweet = ShadowDialog.getLatestDialog();
		assertEquals("Retweet", text(retweet, R.id.tweet_title_textview));
		// The retweet text is "RT @", the author, a space and the original tweet text.
		assertEquals("RT @dj_max Tonight on #tidepool: the best of house", text(retweet, R.id.tweet_edittext));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
