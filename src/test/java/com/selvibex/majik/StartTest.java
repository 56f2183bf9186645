/*
 * Launches the app as its launcher does and checks that SetupView finishes at once and hands over
 * to TwitterView, and that the brand gets set up and a first row is listed. It then waits for row
 * text containing @ and prints the screen's description to standard output. The result of that
 * wait is not asserted, so the print happens either way.
 */
package com.selvibex.majik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.views.TwitterView;
import com.selvibex.majik.views.SetupView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (job 1), and the README's start command: the launcher screen against the
 * stand-in server, forwarded to the tweets, which it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void launcherSetsUpAndForwardsToTweets() throws Exception {
		SetupView setup = TestApp.launch(SetupView.class);
		assertTrue(setup.isFinishing());
		Activity screen = TestApp.follow(setup);
		assertEquals(TwitterView.class, screen.getClass());
		assertTrue(TestApp.waitFor(() -> AppManager.instance().isBrandInitialized()
				&& TestApp.describe(screen).contains("row 0:\n")));
		TestApp.waitFor(() -> TestApp.describe(screen).contains("@"));
		System.out.println(TestApp.describe(screen));
	}
}
