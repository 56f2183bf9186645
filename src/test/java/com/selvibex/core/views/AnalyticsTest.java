/*
 * Checks what CommonView reports for analytics by reading the log lines FlurryAgent writes under
 * its own tag; reported() collects them in order. The test launches SetupView first and then
 * clears the log. It drives a NewsView through its lifecycle and expects, in order: session start,
 * screen event, radio start and stop, error events and session end.
 */
package com.selvibex.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvibex.TestApp;
import com.selvibex.core.R;
import com.selvibex.majik.views.SetupView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics (job 21): what CommonView reports reaches FlurryAgent, whose stand-in logs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	private static List<String> reported() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void sessionsScreensRadioAndErrorsAreReported() throws Exception {
		TestApp.launch(SetupView.class);
		// Clearing the log after the SetupView launch means index 0 is NewsView's own first line.
		ShadowLog.reset();
		// setup() runs the create, start and resume steps, which start the session and report the
		// screen.
		ActivityController<NewsView> controller = Robolectric.buildActivity(NewsView.class).setup();
		NewsView news = controller.get();
		assertEquals("start session, key majik-android, " + NewsView.class.getName(), reported().get(0));
		assertEquals("event news", reported().get(1));

		news.findViewById(R.id.app_radio_button).performClick();
		// The radio events arrive asynchronously, so they are looked for anywhere in the log
		// rather than at a fixed index.
		assertTrue(TestApp.waitFor(() -> reported().contains("event Radio was started to playing")));
		news.findViewById(R.id.app_radio_button).performClick();
		assertTrue(TestApp.waitFor(() -> reported().contains("event Radio was stopped event")));

		int count = reported().size();
		// null, "null" in any case, and blank text are not reported, so the line count must stay
		// the same.
		for (String blank : new String[] { null, "null", "NULL", " " }) {
			news.registerErrorEvent(blank);
		}
		assertEquals(count, reported().size());
		news.registerErrorEvent("stream lost");
		// The first real error lands right at index count, with its text and the activity's class
		// name.
		assertEquals("error Caught application error: stream lost in " + NewsView.class.getName(), reported().get(count));

		controller.destroy();
		// Destroying the activity ends the session on the very next line.
		assertEquals("end session, " + NewsView.class.getName(), reported().get(count + 1));
	}
}
