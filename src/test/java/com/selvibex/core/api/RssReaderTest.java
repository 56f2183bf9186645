/*
 * Writes RSS 2.0 feeds to temporary files and hands RssReader their file URLs, so the reader runs
 * with no server. Each test checks the order of the joined titles and, for chosen stories, the
 * synopsis, link and date the reader fills in.
 */
package com.selvibex.core.api;

import static org.junit.Assert.assertEquals;

import com.selvibex.core.entities.RssFeedItem;
import com.selvibex.core.entities.StorySynopsisItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How RssReader joins a topic's feeds into one list of stories.
 */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A feed file of items given as title, pubDate pairs (null: no pubDate and link); each synopsis is " one\n\ttwo ". */
	public static RssFeedItem feed(TemporaryFolder folder, String... items) throws Exception {
		File file = folder.newFile();
		StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>t</title>");
		// The loop steps two at a time over title and pubDate pairs, writing one item for each
		// pair.
		for (int i = 0; i < items.length; i += 2) {
			xml.append("<item><title>").append(items[i]).append("</title><description> one\n\ttwo </description>");
			if (items[i + 1] != null) {
				xml.append("<pubDate>").append(items[i + 1]).append("</pubDate><link>http://localhost/").append(items[i]).append("</link>");
			}
			xml.append("</item>");
		}
		Files.write(file.toPath(), xml.append("</channel></rss>").toString().getBytes("UTF-8"));
		RssFeedItem feed = new RssFeedItem();
		// The feed's URL is the temporary file's URI, so the reader fetches it from disk.
		feed.setUrl(file.toURI().toString());
		return feed;
	}

	private static List<String> titles(List<StorySynopsisItem> stories) {
		List<String> titles = new ArrayList<String>();
		for (StorySynopsisItem story : stories) {
			titles.add(story.getTitle());
		}
		return titles;
	}

	@Test
	public void feedsJoinInOrderSkippingFeedsWithoutUrl() throws Exception {
		// The middle RssFeedItem has no URL and adds no stories. a2 has an empty pubDate, yet it
		// still yields a story, with a null date.
		List<StorySynopsisItem> stories = RssReader.instance().getStorySynopsesList(Arrays.asList(
				feed(folder, "a1", "Mon, 01 Dec 2025 10:00:00 +0000", "a2", ""), new RssFeedItem(),
				feed(folder, "b1", "Tue, 02 Dec 2025 10:00:00 +0000")));
		assertEquals(Arrays.asList("a1", "a2", "b1"), titles(stories));
		// The synopsis " one\n\ttwo " comes back with all of its spaces, newline and tab removed.
		assertEquals("onetwo", stories.get(0).getSynopsis());
		assertEquals("http://localhost/a1", stories.get(0).getLink());
		// The +0000 offset in the pubDate is applied, so the expected value is that instant in
		// epoch milliseconds.
		assertEquals(1764583200000L, stories.get(0).getDatePublished().getTime());
		assertEquals(null, stories.get(1).getDatePublished());
	}

	@Test
	public void badDateEndsItsFeedKeepingEarlierItems() throws Exception {
		// x2's date cannot be parsed. The expected list keeps x1, loses both x2 and the valid x3
		// after it, and then goes on with y1 from the next feed.
		List<StorySynopsisItem> stories = RssReader.instance().getStorySynopsesList(Arrays.asList(
				feed(folder, "x1", "Mon, 01 Dec 2025 10:00:00 +0000", "x2", "someday", "x3", "Mon, 01 Dec 2025 11:00:00 +0000"),
				feed(folder, "y1", "Tue, 02 Dec 2025 10:00:00 +0000")));
		assertEquals(Arrays.asList("x1", "y1"), titles(stories));
	}

	@Test
	public void itemWithoutDateAndLinkIsKept() throws Exception {
		List<StorySynopsisItem> stories = RssReader.instance().getStorySynopsesList(Arrays.asList(
				feed(folder, "z1", null, "z2", "Mon, 01 Dec 2025 10:00:00 +0000")));
		assertEquals(Arrays.asList("z1", "z2"), titles(stories));
		assertEquals(null, stories.get(0).getDatePublished());
		assertEquals(null, stories.get(0).getLink());
	}
}
