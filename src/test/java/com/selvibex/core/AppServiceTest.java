/*
 * Drives background polling through the running app. It launches the setup screen, follows it to
 * the next screen, signs in, and then advances the main looper by one poll interval before the
 * server gets a new poll and by another after. It then checks that a notification appeared, that
 * its intent targets HostView, and that the new poll shows in the list opened from that intent.
 */
package com.selvibex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selvibex.TestApp;
import com.selvibex.core.utils.operations.UserEditOperation;
import com.selvibex.core.views.host.HostView;
import com.selvibex.core.views.host.HostViewTest;
import com.selvibex.majik.views.SetupView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Background content (job 12): AppService, started at launch, asks for new polls at its interval
 * and posts a notification that opens HostView, where the new poll shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void newPollPostsANotificationThatOpensHost() throws Exception {
		Activity tweets = TestApp.follow(TestApp.launch(SetupView.class));
		new UserEditOperation(tweets).perform();
		HostViewTest.signIn();
		Duration interval = Duration.ofMillis(AppService.POLLS_REQUEST_INTERVAL);
		// The first interval runs a poll request before the new poll exists, so the poll added
		// next can only be picked up by a later request.
		shadowOf(Looper.getMainLooper()).idleFor(interval);
		int id = TestApp.server.addPoll("Who should we invite next?", "Ann", "Bob");
		shadowOf(Looper.getMainLooper()).idleFor(interval);

		NotificationManager manager = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// idleFor can return before the answer has arrived, so waitFor keeps running the looper
		// until the notification is posted, giving up after ten seconds.
		assertTrue(TestApp.waitFor(() -> shadowOf(manager).size() == 1));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(TestApp.app().getString(R.string.new_host_content_info), notification.tickerText.toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HostView.class.getName(), open.getComponent().getClassName());
		// Waiting until the highest known poll id equals the one the server returned shows that
		// the model has taken in the new poll before the screen is opened.
		assertTrue(TestApp.waitFor(() -> HostModel.instance().getHighestPollId() == id));
		Activity polls = HostViewTest.open(TestApp.launch(HostView.class, open), 1);
		// The text follows describe's layout: the row label is indented by two spaces and the
		// row's text by four, so the new poll must be the list's third row.
		assertTrue(TestApp.describe(polls).contains("row 2:\n    Who should we invite next?\n"));
	}
}
