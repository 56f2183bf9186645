/*
 * Builds the server's answer as a JSON array of three arrays, tag groups then tag group lines then
 * tags, out of small string helpers. Every item carries an id, a label, a weight equal to its id,
 * a live flag and two timestamps. The tests check which tags and groups getTagList keeps, which
 * tags a group links to, and how one bad entry affects the lists built from it.
 */
package com.selvibex.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvibex.core.entities.SearchTagItem;
import com.selvibex.core.entities.TagItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search tags' rules over the server's arrays of tag groups, tag group lines and tags.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchStringsHelperTest {
	/**
	 * Group 1 is live and group 2 is not.
	 */
	private static final String GROUPS = "[" + item("tag_group", 1, "Live group", true) + "," + item("tag_group", 2, "Dead group", false) + "]";
	/** Group 1 holds tags 2 and 9 (no such tag), group 2 holds tag 3. */
	private static final String LINES = "[" + line(2, 1) + "," + line(9, 1) + "," + line(3, 2) + "]";

	@Test
	public void tagListHoldsLiveTagsGroupedTagsAndLiveGroups() {
		String tags = "[" + item("tag", 1, "live", true) + "," + item("tag", 2, "in live group", false) + ","
				+ item("tag", 3, "in dead group", false) + "," + item("tag", 4, "dead", false) + "]";
		// The three arrays are given in the order groups, lines, tags, as every case in this class
		// builds them.
		SearchStringsHelper helper = new SearchStringsHelper("[" + GROUPS + "," + LINES + "," + tags + "]");
		List<SearchTagItem> list = helper.getTagList();
		// Tag 1 stays because it is live. Tags 2 and 3 stay although they are not live, because
		// each has a line. Tag 4 drops out, being neither live nor grouped. The live group comes
		// after the tags, and the dead group is absent.
		assertEquals(Arrays.asList("live", "in live group", "in dead group", "Live group"), labels(list));
		// list.get(3) is the group. Its linked tags are those of its lines that exist, so the line
		// to tag 9 adds nothing. A plain tag links only to itself.
		assertEquals(Arrays.asList("in live group"), labels(helper.findAllLinkedTags(list.get(3))));
		assertEquals(Arrays.asList("live"), labels(helper.findAllLinkedTags(list.get(0))));
	}

	@Test
	public void malformedInput() {
		assertTrue(new SearchStringsHelper("{}").getTagList().isEmpty());
		// One bad tag drops every tag, and the groups with them.
		String badTag = "[" + item("tag", 1, "live", true) + ",{\"tag\":{\"id\":2}}]";
		// Tag 2 has only an id.
		assertTrue(new SearchStringsHelper("[" + GROUPS + "," + LINES + "," + badTag + "]").getTagList().isEmpty());
		// A missing array leaves every list unset.
		assertNull(new SearchStringsHelper("[" + GROUPS + "," + LINES + "]").getTagGroupList());
		// A bad line or group drops the lines or groups only.
		String tags = "[" + item("tag", 1, "live", true) + "," + item("tag", 2, "in live group", false) + "]";
		String badLine = "[" + GROUPS + ",[{\"tag_group_line\":{}}]," + tags + "]";
		// Here the arrays sit under a tag_groups key and are read through JSONParserUtils. With
		// the lines gone, tag 2 belongs to no group and drops out, while the live group stays.
		assertEquals(Arrays.asList("live", "Live group"), labels(JSONParserUtils.instance().getTwitterSearchStrings("{\"tag_groups\":" + badLine + "}")));
		String badGroup = "[[{\"tag_group\":{}}]," + LINES + "," + tags + "]";
		// With no groups parsed, both tags remain and no group label follows them.
		assertEquals(Arrays.asList("live", "in live group"), labels(new SearchStringsHelper(badGroup).getTagList()));
	}

	private static String item(String type, int id, String label, boolean live) {
		// item leaves its two braces open, and dates closes both, so each item or line string is
		// valid JSON only with dates appended.
		return "{\"" + type + "\":{\"id\":" + id + ",\"label\":\"" + label + "\",\"weight\":" + id + ",\"live\":" + live + dates();
	}

	private static String line(int tagId, int groupId) {
		// The line reuses the tag id as its own id.
		return "{\"tag_group_line\":{\"id\":" + tagId + ",\"tag_id\":" + tagId + ",\"tag_group_id\":" + groupId + dates();
	}

	private static String dates() {
		return ",\"created_at\":\"2026-11-01T09:00:00Z\",\"updated_at\":\"2026-11-01T09:00:00Z\"}}";
	}

	private static List<String> labels(List<?> items) {
		List<String> result = new ArrayList<String>();
		for (Object item : items) {
			// Tags and groups give their label, and anything else gives its toString.
			result.add(item instanceof TagItem ? ((TagItem) item).getLabel() : item.toString());
		}
		return result;
	}
}
