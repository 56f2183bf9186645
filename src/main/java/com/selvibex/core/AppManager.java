/*
 * One AppManager exists per process and is reached through instance(). init ties it to a Context,
 * opens the "app_settings" preferences and builds the UserDataManager. Before init, the
 * preference-backed methods and getDeviceId throw NullPointerException, and user() returns null.
 * The package-private notify methods, which UserDataManager calls, relay user changes to
 * subscribed observers. callRecurring reads the highest poll and deal ids from HostModel and sends
 * them with the time of the previous call. From the answer it parses polls and deals and adds them
 * back to HostModel.
 */
package com.selvibex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.selvibex.core.api.AppConfig;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.debug.DebugTools;
import com.selvibex.core.entities.DealItem;
import com.selvibex.core.entities.NewsTopicItem;
import com.selvibex.core.entities.PollItem;
import com.selvibex.core.entities.PollOptionItem;
import com.selvibex.core.utils.AppHttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide state: the user, the brand settings and server host kept in SharedPreferences,
 * caches shared by the screens, device facts, and the recurring call that fills HostModel. init
 * must run before anything that reads the preferences or the user.
 */
public class AppManager {
	private static final String TAG = "AppManager";
	private static final String PREFS_NAME = "app_settings";
	private static final String DEFAULT_HOST_URL = "rails.server.example";

	private static final String HOST_URL = "host_url";
	private static final String BRAND_INITIALIZED = "brand_initialized";
	/**
	 * Every key saveSettings writes gets this prefix, so a server key such as "stream_url" is kept
	 * as "settings_stream_url" and cannot clash with "host_url" or the other keys of the same
	 * file.
	 */
	private static final String SETTINGS_PREFIX = "settings_";
	private static final String TWITTER_SEARCH_STRINGS = "twitter_search_strings";
	private static final String LAST_USED_TAG = "last_used_tag";

	private static AppManager instance;
	/**
	 * Static and set by its own setter, so it works without init; it is null until
	 * setRadioServiceAccessor runs.
	 */
	private static RadioAccessor radioServiceAccessor;
	/**
	 * Changed only through the synchronized static methods, so concurrent increments and
	 * decrements are not lost.
	 */
	private static int activitiesStackCount = 0;

	private Context context;
	private SharedPreferences prefs;
	private UserDataManager user;
	private DebugTools debugTools;
	/**
	 * Subscribing does not check for duplicates: an observer added twice is told twice, and
	 * List.remove in unSubscribe drops only its first occurrence.
	 */
	private List<Observer> observers = new ArrayList<Observer>();

	/**
	 * Held in memory only, so unlike the preference-backed values they are gone when the process
	 * restarts; null until set.
	 */
	private List<NewsTopicItem> topics;
	private List<String> serversBlockedUsers;
	private String navigationManager;
	/**
	 * Null until the first callRecurring, so that first request sends no "since" time.
	 */
	private String lastRecurringTime;

	/**
	 * Told about changes of the user's data.
	 */
	public interface Observer {
		void onUserEmailChanged();

		void onTwitterAuthentionChanged();
	}

	private AppManager() {}

	/**
	 * Synchronized, so two threads calling at once still get the same single instance.
	 */
	public static synchronized AppManager instance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * May run again; each call replaces the context, the preferences handle and the
	 * UserDataManager.
	 */
	public void init(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		user = new UserDataManager(context);
		// One crash hook for the process, however often init runs.
		if (debugTools == null) {
			debugTools = new DebugTools();
		}
	}

	public UserDataManager user() {
		return user;
	}

	public void subscribe(Observer observer) {
		observers.add(observer);
	}

	public void unSubscribe(Observer observer) {
		observers.remove(observer);
	}

	void notifyUserEmailChanged() {
		// Iterates a copy, so an observer may subscribe or unsubscribe inside its callback without
		// a ConcurrentModificationException.
		for (Observer observer : new ArrayList<Observer>(observers)) {
			observer.onUserEmailChanged();
		}
	}

	void notifyTwitterAuthenticationChanged() {
		for (Observer observer : new ArrayList<Observer>(observers)) {
			observer.onTwitterAuthentionChanged();
		}
	}

	/**
	 * The brand server's host, with port if any: "localhost:8080".
	 */
	public void setSettingsServerUrl(String hostUrl) {
		// commit writes synchronously, so getHostUrl sees the new host as soon as this returns.
		prefs.edit().putString(HOST_URL, hostUrl).commit();
	}

	public String getHostUrl() {
		return prefs.getString(HOST_URL, DEFAULT_HOST_URL);
	}

	public String getFullHostUrl() {
		return "http://" + getHostUrl();
	}

	public boolean isBrandInitialized() {
		return prefs.getBoolean(BRAND_INITIALIZED, false);
	}

	public void setBrandInitialized(boolean initialized) {
		prefs.edit().putBoolean(BRAND_INITIALIZED, initialized).commit();
	}

	/**
	 * Keeps the brand's settings from the server, such as "stream_url" and "hash_tags".
	 */
	public void saveSettings(Map<String, String> settings) {
		// One editor and one commit, so all settings land together. Keys missing from the map keep
		// their old values. Per the Editor contract, a null value removes its key.
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			editor.putString(SETTINGS_PREFIX + setting.getKey(), setting.getValue());
		}
		editor.commit();
	}

	public String getHashTags() {
		// Null until saveSettings has stored a "hash_tags" entry.
		return prefs.getString(SETTINGS_PREFIX + "hash_tags", null);
	}

	public String getStreamUrl() {
		return prefs.getString(SETTINGS_PREFIX + "stream_url", null);
	}

	public List<NewsTopicItem> getTopics() {
		return topics;
	}

	public void setTopics(List<NewsTopicItem> topics) {
		this.topics = topics;
	}

	/**
	 * The brand answer that holds the tag groups, as JSON.
	 */
	public String getTwitterSearchStrings() {
		return prefs.getString(TWITTER_SEARCH_STRINGS, null);
	}

	public void setTwitterSearchStrings(String searchStringsJson) {
		prefs.edit().putString(TWITTER_SEARCH_STRINGS, searchStringsJson).commit();
	}

	public String getLastUsedTag() {
		return prefs.getString(LAST_USED_TAG, null);
	}

	public void setLastUsedTag(String tag) {
		prefs.edit().putString(LAST_USED_TAG, tag).commit();
	}

	public List<String> getServersBlockedUsers() {
		return serversBlockedUsers;
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes to it show through the
	 * getter.
	 */
	public void setServersBlockedUsers(List<String> blockedUsers) {
		this.serversBlockedUsers = blockedUsers;
	}

	/**
	 * Canonical name of the NavigationManager subclass that builds the bottom bar.
	 */
	public String getNavigationManager() {
		return navigationManager;
	}

	public void setNavigationManager(String navigationManager) {
		this.navigationManager = navigationManager;
	}

	public static RadioAccessor getRadioServiceAccessor() {
		return radioServiceAccessor;
	}

	public static void setRadioServiceAccessor(RadioAccessor accessor) {
		radioServiceAccessor = accessor;
	}

	public static synchronized void incActivitiesStackCount() {
		activitiesStackCount++;
	}

	public static synchronized void decActivitiesStackCount() {
		activitiesStackCount--;
	}

	public String getDeviceId() {
		// Read through the Context given to init.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getPlatformType() {
		return "android";
	}

	public String getPlatformHardware() {
		return Build.MODEL;
	}

	public String getPlatformOS() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The versionName of the installed package.
	 */
	public String getBrandAppVersion() {
		try {
			// Looks up the app's own package with no extra flags; if that throws
			// NameNotFoundException, the version is reported as null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Asks the server for the polls and deals newer than those HostModel holds, and adds them to
	 * it, then runs onAdded, if any. "since" is the time of the previous call, in seconds since the
	 * epoch.
	 */
	public void callRecurring(final Runnable onAdded) {
		// Only onResult(String) is overridden, so a failed request reaches AsyncCallback's empty
		// onError and onAdded does not run.
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				try {
					// Polls are added before deals. If the deals part fails to parse, the polls
					// stay added, the deals are dropped and onAdded is skipped.
					JSONObject answer = new JSONObject(result);
					HostModel.instance().addPolls(getPolls(answer.getJSONArray("polls")));
					HostModel.instance().addDeals(getDeals(answer.getJSONArray("deals")));
					// Null is allowed; AppService passes null when nothing has to follow.
					if (onAdded != null) {
						onAdded.run();
					}
				} catch (JSONException e) {
					Log.e(TAG, "Can't parse recurring answer", e);
				}
			}
		};

		HostModel host = HostModel.instance();
		// The old time is read before the new one is stored, so the request carries the previous
		// call's time. The stamp is taken when the request is sent, not when it succeeds. Example:
		// calls at 1000 s and 1060 s send since=null, then since="1000", even if the first call
		// failed.
		String since = lastRecurringTime;
		lastRecurringTime = String.valueOf(System.currentTimeMillis() / 1000);
		// While HostModel is empty both highest ids are sent as "0".
		AppHttpUtils.getRecurring(callback, user().getUserCredentials(), AppConfig.instance().getBrandName(),
				String.valueOf(host.getHighestPollId()), String.valueOf(host.getHighestDealId()), null, null, since);
	}

	/**
	 * Each element wraps its fields under "deal". A missing id, name or url throws JSONException,
	 * which aborts the whole list and, in the caller, the rest of the answer.
	 */
	private static List<DealItem> getDeals(JSONArray dealsJson) throws JSONException {
		List<DealItem> deals = new ArrayList<DealItem>();
		for (int i = 0; i < dealsJson.length(); i++) {
			JSONObject dealJson = dealsJson.getJSONObject(i).getJSONObject("deal");
			DealItem deal = new DealItem();
			deal.setId(dealJson.getInt("id"));
			deal.setName(dealJson.getString("name"));
			deal.setUrl(dealJson.getString("url"));
			deals.add(deal);
		}
		return deals;
	}

	/**
	 * Reads the same poll fields as PollsStorage.
	 */
	private static List<PollItem> getPolls(JSONArray pollsJson) throws JSONException {
		// Every poll field is read with a throwing getter, so one incomplete poll or option
		// rejects the whole answer. Options are plain objects, not wrapped like the poll.
		List<PollItem> polls = new ArrayList<PollItem>();
		for (int i = 0; i < pollsJson.length(); i++) {
			JSONObject pollJson = pollsJson.getJSONObject(i).getJSONObject("poll");
			PollItem poll = new PollItem();
			poll.setId(pollJson.getInt("id"));
			poll.setQuestion(pollJson.getString("question"));
			poll.setCreatedAt(pollJson.getString("created_at"));
			poll.setStartsAt(pollJson.getString("starts_at"));
			poll.setEndsAt(pollJson.getString("ends_at"));
			poll.setLive(pollJson.getBoolean("live"));
			poll.setViews(pollJson.getInt("views"));

			List<PollOptionItem> options = new ArrayList<PollOptionItem>();
			JSONArray optionsJson = pollJson.getJSONArray("poll_options");
			for (int j = 0; j < optionsJson.length(); j++) {
				JSONObject optionJson = optionsJson.getJSONObject(j);
				PollOptionItem option = new PollOptionItem();
				option.setId(optionJson.getInt("id"));
				option.setPollId(optionJson.getInt("poll_id"));
				option.setAnswer(optionJson.getString("answer"));
				option.setVotes(optionJson.getInt("votes"));
				option.setCreatedAt(optionJson.getString("created_at"));
				option.setUpdatedAt(optionJson.getString("updated_at"));
				options.add(option);
			}
			poll.setPollOptions(options);
			polls.add(poll);
		}
		return polls;
	}
}
