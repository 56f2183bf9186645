package com.selvibex.core.api;

import android.util.Log;

import com.selvibex.core.entities.FriendItem;
import com.selvibex.core.entities.NewsTopicItem;
import com.selvibex.core.entities.RssFeedItem;
import com.selvibex.core.entities.SearchTagItem;
import com.selvibex.core.entities.TagGroupItem;
import com.selvibex.core.entities.TagItem;
import com.selvibex.core.entities.UserItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide reader of the server's answers. The brand initialize answer holds "settings",
 * "topics", "tag_groups" and "blocked_users"; sign-in and user calls answer a "user" object; the
 * friends call answers an array of "friend" objects. Dates are ISO "yyyy-MM-dd'T'HH:mm:ss'Z'".
 */
public class JSONParserUtils {
	private static final String TAG = "JSONParserUtils";

	private static JSONParserUtils instance;

	private JSONParserUtils() {
	}

	public static JSONParserUtils instance() {
		if (instance == null) {
			instance = new JSONParserUtils();
		}
		return instance;
	}

	/**
	 * Every entry of "settings" as text. An answer without settings gives an empty map.
	 */
	public Map<String, String> getSettings(String json) {
		Map<String, String> settings = new HashMap<String, String>();
		try {
			JSONObject root = new JSONObject(json).getJSONObject("settings");
			Iterator<String> keys = root.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				settings.put(key, text(root, key));
			}
		} catch (Exception e) {
			Log.e(TAG, "settings: " + e);
		}
		return settings;
	}

	/**
	 * The topics with their feeds, or null when the answer has no readable topics.
	 */
	public List<NewsTopicItem> getNewsTopic(String json) {
		try {
			JSONArray topics = new JSONObject(json).getJSONArray("topics");
			List<NewsTopicItem> result = new ArrayList<NewsTopicItem>();
			for (int i = 0; i < topics.length(); i++) {
				JSONObject topic = topics.getJSONObject(i).getJSONObject("topic");
				NewsTopicItem item = new NewsTopicItem();
				item.setTitle(topic.getString("name"));
				item.setWeight(topic.getInt("weight"));
				JSONArray feeds = topic.getJSONArray("rss_feeds");
				for (int j = 0; j < feeds.length(); j++) {
					RssFeedItem feed = new RssFeedItem();
					feed.setUrl(feeds.getJSONObject(j).getJSONObject("rss_feed").getString("url"));
					item.getRssFeeds().add(feed);
				}
				result.add(item);
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, "topics: " + e);
			return null;
		}
	}

	/**
	 * The search tags of "tag_groups" as SearchStringsHelper picks them: live tags, tags in a group,
	 * and live groups. A group becomes a TagItem with the group's label and weight whose queries
	 * are the labels of its linked tags. Null when the answer has no readable tag groups.
	 */
	public List<TagItem> getTwitterSearchStrings(String json) {
		try {
			SearchStringsHelper helper = new SearchStringsHelper(new JSONObject(json).getJSONArray("tag_groups").toString());
			List<TagItem> result = new ArrayList<TagItem>();
			for (SearchTagItem item : helper.getTagList()) {
				if (item.isTagGroup()) {
					TagGroupItem group = item.getTagGroupItem();
					TagItem tag = new TagItem(group.getLabel());
					tag.setId(group.getId());
					tag.setWeight(group.getWeight());
					tag.setLive(group.isLive());
					List<String> query = new ArrayList<String>();
					for (TagItem linked : helper.findAllLinkedTags(item)) {
						query.add(linked.getLabel());
					}
					tag.setQuery(query);
					result.add(tag);
				} else {
					result.add(item.getTagItem());
				}
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, "tag groups: " + e);
			return null;
		}
	}

	/**
	 * The screen names the server blocks, or null when the answer has none readable.
	 */
	public List<String> getBlockedUsersData(String json) {
		try {
			JSONArray users = new JSONObject(json).getJSONArray("blocked_users");
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < users.length(); i++) {
				result.add(users.getString(i));
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, "blocked users: " + e);
			return null;
		}
	}

	/**
	 * The "user" object of the answer, or null when there is none (an error answer, for example).
	 */
	public UserItem getUserData(String json) {
		try {
			JSONObject user = new JSONObject(json).optJSONObject("user");
			if (user == null) {
				return null;
			}
			UserItem item = new UserItem();
			item.setName(text(user, "name"));
			item.setEmail(text(user, "email"));
			item.setUserCredentials(text(user, "user_credentials"));
			item.setFacebookUid(text(user, "facebook_uid"));
			item.setTwitterOauthToken(text(user, "twitter_oauth_token"));
			item.setTwitterOauthSecret(text(user, "twitter_oauth_secret"));
			return item;
		} catch (Exception e) {
			Log.e(TAG, "user: " + e);
			return null;
		}
	}

	/**
	 * The friends of the associate answer, each with its last online time (null when unknown).
	 * An answer that is not a friends array gives an empty list.
	 */
	public List<FriendItem> getFacebookFriends(String json) {
		List<FriendItem> result = new ArrayList<FriendItem>();
		try {
			JSONArray friends = new JSONArray(json);
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.getJSONObject(i).getJSONObject("friend");
				FriendItem item = new FriendItem();
				item.setName(text(friend, "name"));
				item.setOnlineTime(date(text(friend, "last_online_at")));
				result.add(item);
			}
		} catch (Exception e) {
			Log.e(TAG, "friends: " + e);
			result.clear();
		}
		return result;
	}

	/**
	 * Turns the Graph's {"data":[{"id":..,"name":..}]} into the server's
	 * [{"facebook_uid":..,"name":..}]. Friends read before a failure are kept.
	 */
	public JSONArray changeJsonFriendsFormat(JSONObject json) {
		JSONArray result = new JSONArray();
		try {
			JSONArray data = json.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject friend = data.getJSONObject(i);
				JSONObject item = new JSONObject();
				item.put("facebook_uid", friend.getString("id"));
				item.put("name", text(friend, "name"));
				result.put(item);
			}
		} catch (Exception e) {
			Log.e(TAG, "facebook friends: " + e);
		}
		return result;
	}

	/**
	 * Null for a missing or JSON null value, which optString would turn into "null".
	 */
	private static String text(JSONObject object, String key) throws JSONException {
		return object.isNull(key) ? null : object.getString(key);
	}

	private static Date date(String text) {
		if (text == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
