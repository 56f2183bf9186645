/*
 * Drives the tweets screen against TestApp's server and checks the tag spinner, the listed tweets'
 * authors, the blocked users entry, and a tweet's page with its block action. Each test starts
 * from the screen that SetupView forwards to, with the default time zone set to UTC and put back
 * afterwards. gateSearches swaps the server's root handler so that each search request is logged
 * in searched and answered, held on a latch from hold, or failed with a 503. Tests that race
 * searches must call gateSearches before selecting, and they pick entries through select so that
 * each pick fires a single selection event.
 */
package com.selvibex.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvibex.TestApp;
import com.selvibex.core.R;
import com.selvibex.core.blockedusers.BlockedUserKeeper;
import com.selvibex.majik.views.SetupView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import twitter4j.Tweet;

/**
 * Tweets, blocked users and one tweet against the stand-in's tags and tweets (jobs 2 to 4).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterViewTest {
	/**
	 * Captured when the test object is built, before setUp switches to UTC, so tearDown can
	 * restore the machine's zone for later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Activity screen;
	/** Twitter searches as the stand-in gets them, and as it answers them. */
	private final List<String> searched = new CopyOnWriteArrayList<String>();
	/**
	 * Added just before a search is answered, after any hold, so a query is missing here while its
	 * latch is still closed.
	 */
	private final List<String> answered = new CopyOnWriteArrayList<String>();
	/** Searches answered only once their latch is let go (or after 5 s), and searches that fail. */
	private final Map<String, CountDownLatch> held = new ConcurrentHashMap<String, CountDownLatch>();
	/**
	 * Queries in this set get a 503 with no body instead of the server's tweets. The set is
	 * checked after the hold, so a failing query can be held too.
	 */
	private final Set<String> failing = ConcurrentHashMap.newKeySet();

	@Before
	public void setUp() throws Exception {
		// UTC fixes the tweet times shown, e.g. Dec 13 10:10 PM in the tweet test, whatever zone
		// the machine runs in.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		TestApp.start();
		screen = TestApp.follow(TestApp.launch(SetupView.class));
		// Waits until the first tag's tweets are listed, so every test starts from a settled list.
		assertTrue(TestApp.waitFor(() -> shown(screen)));
	}

	@After
	public void tearDown() {
		TestApp.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void showsTheBrandsTagsAndEachTagsTweetsNewestFirst() throws Exception {
		// Live tags, tags in a group and live groups by weight (#oldshow is neither live nor grouped).
		Spinner spinner = screen.findViewById(R.id.twitter_selector_button);
		assertEquals(Arrays.asList("#tidepool", "#tidepoolfm", "Tidepool Radio", "#radio", "Blocked users"), items(spinner));
		ListView list = screen.findViewById(R.id.twitter_list_view);
		// Row 0 is the ads header, which is why authors and open start counting tweets after
		// getHeaderViewsCount.
		WebView ad = list.getAdapter().getView(0, null, list).findViewById(R.id.ads_webview);
		assertTrue(shadowOf(ad).getLastLoadedUrl().endsWith("/ad/brand/majik/android/1.0/smallAdTwitter.html"));
		// spam_bot is blocked on the server.
		assertEquals(Arrays.asList("dj_max", "lisa_k", "tom_b"), authors(screen));

		// The group searches #tidepoolfm and #radio, whose tweets interleave in time.
		spinner.setSelection(2);
		assertTrue(TestApp.waitFor(() -> shown(screen)));
		assertEquals(Arrays.asList("radio_fan", "lisa_k", "night_owl"), authors(screen));
		// A fresh TwitterView opens on the entry picked last, so the selection outlives the
		// activity that made it.
		Activity next = TestApp.launch(TwitterView.class);
		assertTrue(TestApp.waitFor(() -> shown(next)));
		assertEquals("Tidepool Radio", ((Spinner) next.findViewById(R.id.twitter_selector_button)).getSelectedItem().toString());
		assertEquals(Arrays.asList("radio_fan", "lisa_k", "night_owl"), authors(next));
	}

	@Test
	public void blockedUsersEntryListsTheBlockedAndUnblocks() throws Exception {
		// Blocked on this device through BlockedUserKeeper, in addition to spam_bot, whom the
		// server leaves out.
		BlockedUserKeeper.instance().addToBlockedUsers("dj_max");
		BlockedUserKeeper.instance().addToBlockedUsers("tom_b");
		Spinner spinner = screen.findViewById(R.id.twitter_selector_button);
		spinner.setSelection(4);
		// Lets the selection take effect before the visibility check; the blocked users list takes
		// the place of the tweets frame, which goes GONE.
		TestApp.idle();
		assertEquals(View.GONE, screen.findViewById(R.id.twitter_list_frame).getVisibility());
		ListView blocked = screen.findViewById(R.id.twitter_blocked_users_list_view);
		assertEquals(Arrays.asList("dj_max", "tom_b"), items(blocked));
		// Unblocking dj_max through his row's button updates the list in place, leaving only
		// tom_b.
		blocked.getAdapter().getView(0, null, blocked).findViewById(R.id.unblock_user_button).performClick();
		assertEquals(Arrays.asList("tom_b"), items(blocked));

		// Blocked here (tom_b) and on the server (spam_bot).
		spinner.setSelection(0);
		assertTrue(TestApp.waitFor(() -> shown(screen)));
		assertEquals(Arrays.asList("dj_max", "lisa_k"), authors(screen));
	}

	@Test
	public void tweetShowsAndBlockTakesItsAuthorOffTheList() throws Exception {
		TweetView tweet = open(screen, "tom_b");
		assertEquals("tom_b", text(tweet, R.id.tweet_screen_name));
		assertEquals("Dec 13 10:10 PM", text(tweet, R.id.tweet_created_at));
		assertEquals("The #tidepool concert was great, photos at http://example.com/photos", text(tweet, R.id.tweet_text).trim());
		TextView body = tweet.findViewById(R.id.tweet_text);
		// The URL inside the tweet text must come out as a clickable span, not plain text.
		URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
		assertEquals("http://example.com/photos", links[0].getURL());
		ImageView picture = tweet.findViewById(R.id.tweet_profile_image);
		// The profile picture arrives asynchronously, so the test waits until the drawable holds a
		// bitmap.
		assertTrue(TestApp.waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap() != null));

		tweet.findViewById(R.id.tweet_block_button).performClick();
		// Confirms the block in the dialog that the button opened; the TweetView then finishes by
		// itself.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestApp.waitFor(tweet::isFinishing));
		// Hands the TweetView's result code to the list screen as its onActivityResult would
		// receive it; the list then searches again and leaves tom_b out.
		shadowOf(screen).receiveResult(tweet.getIntent(), shadowOf(tweet).getResultCode(), null);
		assertTrue(TestApp.waitFor(() -> shown(screen)));
		assertEquals(Arrays.asList("dj_max", "lisa_k"), authors(screen));
	}

	@Test
	public void newTagSearchesAtOnceWhileTheLastTagsSearchRuns() throws Exception {
		// Gates searches before any selection, so that both picks go through the held handler.
		gateSearches();
		// One latch serves both group queries, so a single countDown releases the whole group
		// search.
		CountDownLatch group = hold("#tidepoolfm", "#radio");
		select(2);
		// Picked while the group's searches are still held; the new tag must not wait for them.
		select(0);
		assertFalse(answered.contains("#radio"));
		// Released only now; the list must end on #tidepool's three authors, not on the group's
		// late answer.
		group.countDown();
		assertTrue(TestApp.waitFor(() -> shown(screen)));
		assertEquals(Arrays.asList("dj_max", "lisa_k", "tom_b"), authors(screen));
	}

	@Test
	public void lateTweetsOfAFailedSearchStayOutOfTheNext() throws Exception {
		gateSearches();
		// #tidepoolfm answers 503 while #radio is held, so the group search fails with its other
		// query still out.
		failing.add("#tidepoolfm");
		CountDownLatch radio = hold("#radio");
		select(2);
		// Waits for the screen to settle after the failure, with exactly one TwitterView search
		// thread left: the one waiting on #radio.
		assertTrue(TestApp.waitFor(() -> shown(screen) && queryThreads().size() == 1));
		// Kept so the test can wait for the late #radio answer to be fully handled.
		Thread late = queryThreads().get(0);
		CountDownLatch tag = hold("#tidepool");
		// The order matters here. #tidepool is picked and held, then #radio is answered and its
		// thread joined (up to 5 s), and only then is #tidepool released. Any late #radio tweets
		// would therefore already be on the list if they leaked in.
		select(0);
		radio.countDown();
		late.join(5000);
		tag.countDown();
		assertTrue(TestApp.waitFor(() -> shown(screen)));
		assertEquals(Arrays.asList("dj_max", "lisa_k", "tom_b"), authors(screen));
	}

	@Test
	public void reloadedTagsSearchOnce() throws Exception {
		gateSearches();
		((TwitterView) screen).onActivityResult(2, 2, null);
		assertTrue(TestApp.waitFor(() -> shown(screen)));
		assertEquals(Arrays.asList("#tidepool"), searched);
	}

	/** Selects the tag as a tap on the spinner does, with one selection event (Robolectric's setSelection makes two). */
	private void select(int position) {
		Spinner spinner = screen.findViewById(R.id.twitter_selector_button);
		// The view argument is null and the id equals the position.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	/** Puts the gate above in front of the stand-in's Twitter search, which then answers each search on a thread of its own. */
	private void gateSearches() throws Exception {
		// Reads StandInServer's private http field by reflection, to swap the handler on the
		// running server.
		Field field = StandInServer.class.getDeclaredField("http");
		field.setAccessible(true);
		HttpServer http = (HttpServer) field.get(TestApp.server);
		// Replaces the root context. Every path other than search.json is still passed to the
		// server's own handle, on the request's thread.
		http.removeContext("/");
		http.createContext("/", ex -> {
			if (!ex.getRequestURI().getPath().endsWith("/search.json")) {
				TestApp.server.handle(ex);
				return;
			}
			// Keeps the value of the last q parameter that follows a word boundary. getQuery
			// returns it percent-decoded, so a raw lang=en&q=%23radio becomes #radio, matching the
			// keys given to hold.
			String query = ex.getRequestURI().getQuery().replaceFirst(".*\\bq=([^&]*).*", "$1");
			searched.add(query);
			// Each search is answered on its own thread, so one held query does not hold up the
			// answers to the others.
			new Thread(() -> {
				try {
					if (held.containsKey(query)) {
						// Waits at most 5 s; once that times out, the query is answered anyway.
						held.get(query).await(5, TimeUnit.SECONDS);
					}
					answered.add(query);
					if (failing.contains(query)) {
						// A length of -1 sends the headers with no body.
						ex.sendResponseHeaders(503, -1);
						ex.close();
					} else {
						TestApp.server.handle(ex);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
		});
	}

	/**
	 * Holds each given query on one shared latch, which is returned for the test to count down; a
	 * query held again gets the new latch.
	 */
	private CountDownLatch hold(String... queries) {
		CountDownLatch latch = new CountDownLatch(1);
		for (String query : queries) {
			held.put(query, latch);
		}
		return latch;
	}

	/** The threads that run a search query for TwitterView. */
	private static List<Thread> queryThreads() {
		List<Thread> result = new ArrayList<Thread>();
		// Takes a snapshot of every live thread's stack. A thread counts when one of its frames is
		// the run method of a TwitterView inner class, e.g. TwitterView$1.run, and the break adds
		// it only once.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(TwitterView.class.getName() + "$") && frame.getMethodName().equals("run")) {
					result.add(thread.getKey());
					break;
				}
			}
		}
		return result;
	}

	/** The tweets list is up with its tweets: no search running. */
	public static boolean shown(Activity screen) {
		ListView list = screen.findViewById(R.id.twitter_list_view);
		return list.getVisibility() == View.VISIBLE && list.getAdapter() != null;
	}

	/** The authors of the listed tweets, after the ads header. */
	public static List<String> authors(Activity screen) {
		ListView list = screen.findViewById(R.id.twitter_list_view);
		List<String> result = new ArrayList<String>();
		// Starts after the header rows, so the ads row is skipped; every item after it is a
		// twitter4j Tweet.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			result.add(((Tweet) list.getItemAtPosition(i)).getFromUser());
		}
		return result;
	}

	/** Taps the author's tweet and opens the TweetView it starts. */
	public static TweetView open(Activity screen, String author) throws Exception {
		ListView list = screen.findViewById(R.id.twitter_list_view);
		// Adds the header count to the author's index. An author who isn't listed gives indexOf
		// -1, i.e. the row just before the first tweet.
		int row = list.getHeaderViewsCount() + authors(screen).indexOf(author);
		// Builds the row's view so the click carries a real view, then follows the activity the
		// click started.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		return (TweetView) TestApp.follow(screen);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<String> items(AdapterView<?> view) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Uses each adapter item's toString, e.g. Tidepool Radio for the group entry.
			result.add(view.getAdapter().getItem(i).toString());
		}
		return result;
	}
}
