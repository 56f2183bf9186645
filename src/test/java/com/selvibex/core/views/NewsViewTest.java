/*
 * Runs the news screens against the test server. NewsView lists topics, NewsStorySynopsisView
 * lists a topic's stories, and StoryView shows one story in a web view. rows() cuts
 * TestApp.describe's text from "row 0:" on, and hasRows tells when a list's adapter holds items.
 * The tests cover the cache kept after a load, credentials, request failure, and story order using
 * RSS files written to a TemporaryFolder.
 */
package com.selvibex.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.api.RssReaderTest;
import com.selvibex.core.entities.NewsTopicItem;
import com.selvibex.core.entities.StorySynopsisItem;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.AppHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * News (job 7) and stories (job 8) against the stand-in server, and the orderings they rest on
 * (topics by weight, stories newest first).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsViewTest {
	/**
	 * A fresh folder for each test holds the feed files that RssReaderTest.feed writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	private static String rows(Activity screen) {
		String text = TestApp.describe(screen);
		// Call only once rows exist, because indexOf then returns -1 and substring throws.
		return text.substring(text.indexOf("row 0:"));
	}

	private static boolean hasRows(Activity screen, int listId) {
		ListView list = screen.findViewById(listId);
		// The adapter stays null until a load succeeds, which is how the credentials test tells
		// that a request was refused.
		return list.getAdapter() != null && list.getAdapter().getCount() > 0;
	}

	@Test
	public void topicsShowByWeightWithAdsAndAreCached() throws Exception {
		NewsView news = TestApp.launch(NewsView.class);
		assertTrue(TestApp.waitFor(() -> hasRows(news, R.id.news_list_view)));
		// Headlines comes before Music, and the spinner is hidden once the rows are in.
		assertEquals("row 0:\n    Headlines\n  row 1:\n    Music\n", rows(news));
		assertEquals(View.GONE, news.findViewById(R.id.list_progress_bar).getVisibility());
		WebView ad = news.findViewById(R.id.ads_webview);
		assertTrue(shadowOf(ad).getLastLoadedUrl().endsWith("/smallAdNews.html"));
		// The loaded topics are also kept in AppManager, which is what lets them be shown later
		// without a request.
		assertEquals(2, AppManager.instance().getTopics().size());

		// With the harness stopped, a second launch can only get its rows from the kept topics,
		// and it shows them without waiting.
		TestApp.stop();
		NewsView again = TestApp.launch(NewsView.class);
		assertEquals("row 0:\n    Headlines\n  row 1:\n    Music\n", rows(again));
	}

	@Test
	public void signedInUserAsksWithCredentials() throws Exception {
		UserItem stale = new UserItem();
		stale.setUserCredentials("stale");
		// Stored credentials the server rejects leave the list with no adapter and no kept topics,
		// though the spinner is still hidden.
		AppManager.instance().user().storeUserData(stale);
		NewsView denied = TestApp.launch(NewsView.class);
		assertTrue(TestApp.waitFor(() -> denied.findViewById(R.id.list_progress_bar).getVisibility() == View.GONE));
		assertNull(((ListView) denied.findViewById(R.id.news_list_view)).getAdapter());
		assertNull(AppManager.instance().getTopics());

		AppHttpUtils.authenticate(new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				// Stores the user data parsed from the authenticate reply, replacing the rejected
				// credentials.
				AppManager.instance().user().storeUserData(JSONParserUtils.instance().getUserData(result));
			}
		}, "ann@example.com", "secret");
		// Waits until the stored credentials have changed before launching, so the next request
		// uses the new ones.
		assertTrue(TestApp.waitFor(() -> !"stale".equals(AppManager.instance().user().getUserCredentials())));
		NewsView news = TestApp.launch(NewsView.class);
		assertTrue(TestApp.waitFor(() -> hasRows(news, R.id.news_list_view)));
		assertEquals("row 0:\n    Headlines\n  row 1:\n    Music\n", rows(news));
	}

	@Test
	public void failedRequestHidesProgressAndShowsError() throws Exception {
		// Stopping first makes the request fail; the error toast appears, the spinner is hidden
		// and the list stays visible.
		TestApp.stop();
		NewsView news = TestApp.launch(NewsView.class);
		assertTrue(TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Couldn't connect to server. Check your internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, news.findViewById(R.id.list_progress_bar).getVisibility());
		assertEquals(View.VISIBLE, news.findViewById(R.id.news_list_view).getVisibility());
	}

	@Test
	public void topicStoriesShowNewestFirstAndOpenStory() throws Exception {
		NewsView news = TestApp.launch(NewsView.class);
		assertTrue(TestApp.waitFor(() -> hasRows(news, R.id.news_list_view)));
		((ListView) news.findViewById(R.id.news_list_view)).performItemClick(null, 0, 0);
		// Clicking the first topic starts the stories screen, which follow returns.
		Activity stories = TestApp.follow(news);
		assertEquals(NewsStorySynopsisView.class, stories.getClass());
		assertTrue(TestApp.waitFor(() -> hasRows(stories, R.id.news_story_synopses_list_view)));
		String text = rows(stories);
		// Stories run newest first, and the first row shows its synopsis under the title.
		assertTrue(text, text.matches("(?s)row 0:\n *Bridge closed for repairs\n *Expect delays all week.\n.*"
				+ "row 1:\n *Station wins award\n.*row 2:\n *New studio opens\n.*"));

		((ListView) stories.findViewById(R.id.news_story_synopses_list_view)).performItemClick(null, 0, 0);
		// Clicking the first story opens StoryView on that story's page.
		StoryView story = (StoryView) TestApp.follow(stories);
		WebView page = story.findViewById(R.id.story_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/stories/city-1.html"));
	}

	@Test
	public void storiesNewestFirstUndatedLast() throws Exception {
		NewsTopicItem topic = new NewsTopicItem();
		// An empty date is given to one story in the first feed; the test expects that story to
		// come last.
		topic.getRssFeeds().add(RssReaderTest.feed(folder, "undated", "", "old", "Mon, 01 Dec 2025 10:00:00 +0000"));
		topic.getRssFeeds().add(RssReaderTest.feed(folder, "new", "Tue, 02 Dec 2025 10:00:00 +0000", "mid", "Mon, 01 Dec 2025 12:00:00 +0000"));
		Intent intent = new Intent(TestApp.app(), NewsStorySynopsisView.class);
		// The topic is passed under its class's canonical name, the key the stories screen reads.
		intent.putExtra(NewsTopicItem.class.getCanonicalName(), topic);
		NewsStorySynopsisView stories = TestApp.launch(NewsStorySynopsisView.class, intent);
		assertTrue(TestApp.waitFor(() -> hasRows(stories, R.id.news_story_synopses_list_view)));
		assertTrue(rows(stories), rows(stories).matches("(?s)row 0:\n *new\n *onetwo\n.*row 1:\n *mid\n.*row 2:\n *old\n.*row 3:\n *undated\n *onetwo\n"));

		// A row recycled for a story without synopsis shows none.
		ListView list = stories.findViewById(R.id.news_story_synopses_list_view);
		((StorySynopsisItem) list.getAdapter().getItem(1)).setSynopsis(null);
		// Row 0 is built first so that its synopsis text is set, and the same view is then reused
		// for row 1, whose synopsis is now null.
		View row = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, row, list);
		// The recycled row must show an empty synopsis, not the text left over from row 0.
		assertEquals("", ((TextView) row.findViewById(R.id.story_synopsis)).getText().toString());
	}
}
