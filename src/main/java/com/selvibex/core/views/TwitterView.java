/*
 * Shows Twitter search results for a tag picked in a spinner. The last spinner entry is a
 * pseudo-tag that switches to the list of locally blocked accounts. Tag definitions arrive as
 * JSON, either from the app-wide cache or from a brand request, and are sorted by weight before
 * they fill the spinner, whose selection starts a search. A tag can carry several queries; each
 * runs on its own thread and reports to one shared callback, which merges results into the tweets
 * list under the activity's lock and counts down searchThreadCount. When the count reaches zero,
 * the UI thread drops tweets from blocked authors, sorts the rest newest first and shows them.
 */
package com.selvibex.core.views;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.ViewHolder;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.api.PollsStorage;
import com.selvibex.core.blockedusers.BlockedUserKeeper;
import com.selvibex.core.blockedusers.BlockedUsersException;
import com.selvibex.core.entities.SearchTagItem;
import com.selvibex.core.entities.TagItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.AppUtils;
import com.selvibex.core.utils.ImageUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.utils.operations.ShowTwitterConnectDialogOperation;
import com.selvibex.core.utils.operations.TweetOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Tweet;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;

public class TwitterView extends CommonView {

	private final String TWITTER_VIEW_TAG = "Twitter View";

	private ListView tweetsList;

	private ListView listOfBlockedUsers;

	private View tweetsListFrame;

	private View listOfBlockedUsersFrame;

	private ViewGroup listProgressBar;

	private ImageButton tweetNowButton;

	private Spinner spinner;

	private ViewGroup spinnerProgressBar;

	/**
	 * Result list of the current search, replaced on each new search. Callbacks compare their own
	 * list with it by identity to tell whether their search is still the current one.
	 */
	private List<Tweet> tweets;

	/**
	 * Queries of the current search that have not reported yet. It is set to the query count at
	 * the start, decremented per result and zeroed on any error.
	 */
	private Integer searchThreadCount = 0;

	/**
	 * Reset to true each time a new adapter is plugged, so the selection event the spinner fires
	 * for that adapter does not start a second search.
	 */
	private boolean isFirstSpinnerCall = true;

	/**
	 * Screen names blocked on the server side, taken from the app-wide cache or parsed from the
	 * brand response. It may become null if parsing yields null, and deleteBlockedUsers allows for
	 * that.
	 */
	private List<String> blockedUsersFromServer = new ArrayList<String>();

	@Override
	protected int getLayoutId() {
		return R.layout.twitter_layout;
	}

	@Override
	protected void init() {
		// Any exception from these steps ends in the load error message, including the one
		// refreshListOfBlockedUsers throws when there is no AppManager. Views are found before
		// listeners are attached because the listeners use them. Blocked users are refreshed
		// before search strings, so a cached server list is in place before a cached tag set
		// starts its first search.
		try {
			super.init();
			initViews();
			initListeners();
			PollsStorage.instance().init(this);
			refreshListOfBlockedUsers();
			refreshSearchStrings();
		} catch (Exception e) {
			showLoadErrorMessage();
		}
	}

	@Override
	protected boolean shouldUseRadio() {
		return true;
	}

	@Override
	protected String getActivityName() {
		return "twitter";
	}

	private void initViews() {
		tweetsList = (ListView) findViewById(R.id.twitter_list_view);
		listOfBlockedUsers = (ListView) findViewById(R.id.twitter_blocked_users_list_view);
		tweetsListFrame = findViewById(R.id.twitter_list_frame);
		listOfBlockedUsersFrame = findViewById(R.id.twitter_blocked_users_list_frame);
		listProgressBar = (ViewGroup) findViewById(R.id.list_progress_bar);
		tweetNowButton = (ImageButton) findViewById(R.id.tweet_now_button);
		plugListView();
	}

	private void initListeners() {
		tweetNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Logged-in users go straight to a branded tweet; everyone else first gets the
					// dialog for connecting a Twitter account.
					if (app().user().isLoggedInTwitter()) {
						new TweetOperation(TwitterView.this, R.string.tweet_with_brand).perform();
					} else {
						new ShowTwitterConnectDialogOperation(TwitterView.this).perform();
					}
				} catch (Exception e) {
					registerErrorEvent("error while clicking on tweet button" + (e != null ? e.getMessage() : " "));
				}
			}
		});
	}
	
	private ViewGroup getSpinnerProgressBar(){
		// Looked up once and then kept in the field, which lets the callback in
		// refreshSearchStrings use the field directly.
		if(spinnerProgressBar == null){
			spinnerProgressBar = (ViewGroup) findViewById(R.id.spinner_progress_bar);
		}
		return spinnerProgressBar;
	}
	
	private Spinner getSpinner(){
		if(spinner == null){
			spinner = (Spinner) findViewById(R.id.twitter_selector_button);
		}
		return spinner;
	}

	private void refreshSearchStrings() {
		// Cached JSON is handled synchronously. Only without a cache do the spinner and its
		// progress bar swap places and the brand request go out.
		String searchStringsJson = app().getTwitterSearchStrings();
		if (searchStringsJson != null) {
			handleTwitterSearchStrings(searchStringsJson);
		} else {
			ViewUtils.switchViewsVisibility(getSpinnerProgressBar(),getSpinner());
			AsyncCallback<String> callback = new AsyncCallback<String>() {
				@Override
				public void onResult(String result) {
					// Only a non-null answer is parsed and swaps the two views back. The fields
					// are safe to use directly because the getters filled them before the request
					// was sent.
					if(result != null){
						handleTwitterSearchStrings(result);
						ViewUtils.switchViewsVisibility(spinner,spinnerProgressBar);
					}
				}

				@Override
				public void onError(String description, Throwable t) {
					ViewUtils.showShortToast(TwitterView.this, description);
				}
			};
			AppHttpUtils.brandInitialize(callback, AppConfig.instance().getBrandName());
		}
	}
	
	private void handleTwitterSearchStrings(String result){
		try {
			List<SearchTagItem> searchTagItems = new ArrayList<SearchTagItem>();
			List<TagItem> twitterSearchStrings = JSONParserUtils.instance().getTwitterSearchStrings(result);
			// The JSON is cached app-wide only when it parses to at least one tag, so an empty
			// answer is fetched again next time.
			if (twitterSearchStrings != null && twitterSearchStrings.size() > 0) {
				app().setTwitterSearchStrings(result);
			}
			// A null parse result makes this loop throw, which ends in the catch and shows the
			// search strings error toast.
			for (TagItem item : twitterSearchStrings) {
				searchTagItems.add(new SearchTagItem(item));
			}
			Collections.sort(searchTagItems, new SearchStringsSortByWeight());
			// The pseudo-tag is appended after sorting, so it always sits last; onItemSelected
			// recognises it by this label.
			searchTagItems.add(new SearchTagItem(new TagItem("Blocked users")));
			plugSpinnerView(searchTagItems);
		} catch (Exception e) {
			ViewUtils.showShortToast(TwitterView.this, R.string.twitter_search_strings_error);
		}
	}
	
	/**
	 * Re-parses the cached JSON and returns a new wrapper for the first tag whose text equals
	 * name, or null. The pseudo-tag is added only to the spinner list, so a last used "Blocked
	 * users" is found here only if the JSON itself holds a tag with that text.
	 */
	private SearchTagItem getTagByName(String name) {
		String searchStringsJson = app().getTwitterSearchStrings();
		List<TagItem> twitterSearchStrings = JSONParserUtils.instance().getTwitterSearchStrings(searchStringsJson);
		if (twitterSearchStrings != null && name != null) {
			for (TagItem tag : twitterSearchStrings) {
				if (tag!= null && tag.toString().equals(name)) {
					return new SearchTagItem(tag);
				}
			}
		}
		return null;
	}

	/**
	 * Matches by toString rather than by identity, because getTagByName builds new SearchTagItem
	 * objects that are never the ones held in the spinner list. Returns null when nothing matches
	 * or when either argument is null.
	 */
	private Integer getTagIndexInList(SearchTagItem item, List<SearchTagItem> list) {
		if (item != null && list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).toString().equals(item.toString())) {
					return i;
				}
			}
		}
		return null;
	}

	private AppManager app() {
		return AppManager.instance();
	}

	private void plugSpinnerView(final List<SearchTagItem> tagList) {
		ArrayAdapter<SearchTagItem> adapter = new ArrayAdapter<SearchTagItem>(this,
				R.layout.twitter_selector_spinner_style, tagList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		isFirstSpinnerCall = true;
		getSpinner().setAdapter(adapter);

		getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				try {
					// The first selection event after the adapter is set is ignored. That search is
					// started directly at the end of this method.
					if (isFirstSpinnerCall) {
						isFirstSpinnerCall = false;
					} else {
						SearchTagItem selectedItem = tagList.get(position);
						// Stored for every pick, the pseudo-tag included, so the next time the
						// spinner is plugged it tries to restore this tag.
						app().setLastUsedTag(selectedItem.toString());
						if ("Blocked users".equals(selectedItem.getLabel())) {
							ViewUtils.switchViewsVisibility(listOfBlockedUsersFrame, tweetsListFrame);
							showBlockedUsers();
						} else {
							ViewUtils.switchViewsVisibility(tweetsListFrame, listOfBlockedUsersFrame);
							doSearch(selectedItem);
						}
					}
				} catch (Exception e) {
					registerErrorEvent("Error on item selection" + (e != null ? e.getMessage() : " "));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		// Restores the last used tag. For example, if it matches the fourth entry, index 3 is
		// selected and searched directly. Otherwise the first entry is searched.
		SearchTagItem lastUsedTag = getTagByName(app().getLastUsedTag());
		Integer index = getTagIndexInList(lastUsedTag, tagList);
		if (index != null) {
			getSpinner().setSelection(index);
			doSearch(lastUsedTag);
		} else {
			if (tagList.size() > 0) {
				doSearch(tagList.get(0));
			}
		}
	}

	/**
	 * Reads the locally kept blocked list afresh on every call and binds a new adapter. A failed
	 * read is logged and shown as an empty list.
	 */
	private void showBlockedUsers() {
		List<String> blockedUser;
		try {
			blockedUser = BlockedUserKeeper.instance().getBlockedUser();
		} catch (BlockedUsersException e) {
			registerErrorEvent("Error with getting blocked users" + (e != null ? e.getMessage() : " "));
			blockedUser = new ArrayList<String>();
		}
		listOfBlockedUsers.setAdapter(getBlockedUserAdapter(blockedUser));
	}

	private void doSearch(SearchTagItem selectedItem) {
		// Null items, such as the result of a failed tag lookup, start no search.
		if (selectedItem != null) {
			searchTweetsForTag(selectedItem.getTagItem());
		}
	}

	private void searchTweetsForTag(TagItem tagItem) {
		if (tagItem != null) {
			final List<String> queries = tagItem.getQuery();
			ViewUtils.switchViewsVisibility(listProgressBar, tweetsList);
			// One pending callback per query. The tweets list is replaced so the new search starts
			// empty; searches still running find their list replaced and are cancelled.
			final List<Tweet> searchTweets = new ArrayList<Tweet>();
			// Count and list are set together under the lock, so a callback never sees the new
			// count with the old list or the other way round.
			synchronized (this) {
				searchThreadCount = queries.size();
				tweets = searchTweets;
			}
			AsyncCallback<Tweet> callback = new AsyncCallback<Tweet>() {
				@Override
				public void onResult(List<Tweet> resultList) {
					synchronized (TwitterView.this) {
						// A cancelled search drops its results and leaves the count to the new one.
						if (tweets != searchTweets) {
							return;
						}
						if (resultList != null) {
							tweets.addAll(resultList);
						}
						searchThreadCount--;
					}
					// Callbacks arrive on the search worker threads, so the last one posts the
					// rendering to the UI thread.
					if (searchThreadCount == 0 && tweets == searchTweets) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A newer search may have started before this ran.
								if (tweets != searchTweets) {
									return;
								}
								ViewUtils.switchViewsVisibility(tweetsList, listProgressBar);
								// Filtering returns a new list, so the shared tweets list itself
								// is never sorted or handed to the adapter.
								List<Tweet> visibleTweets = deleteBlockedUsers(tweets);
								Collections.sort(visibleTweets, new TweetSortByDate());
								tweetsList.setAdapter(getAdapter(visibleTweets));
							}
						});
					}
				}

				@Override
				public void onError(final String errorMsg, Throwable t) {
					synchronized (TwitterView.this) {
						// A single failed query ends the whole search: the count is zeroed, the
						// progress bar is hidden and the error is shown as a toast. A cancelled
						// search's failure is dropped.
						if (tweets != searchTweets) {
							return;
						}
						searchThreadCount = 0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ViewUtils.switchViewsVisibility(tweetsList, listProgressBar);
								ViewUtils.showShortToast(TwitterView.this, errorMsg);
							}
						});
					}

				}
			};
			// Every query gets its own worker thread, and all of them share this one callback.
			for (String query : tagItem.getQuery()) {
				searchTweetsForQuery(query, callback);
			}
		}
	}

	/**
	 * Keeps non-null tweets whose author is on neither the local nor the server list, and a null
	 * list skips its check. Example: tweets from a, b and c, with b blocked locally and c on the
	 * server list, leave only the tweet from a.
	 */
	private List<Tweet> deleteBlockedUsers(List<Tweet> tweets) {
		List<Tweet> tmpList = new ArrayList<Tweet>();
		List<String> blockedFromUser = null;
		try {
			blockedFromUser = BlockedUserKeeper.instance().getBlockedUser();
		} catch (Exception e) {
			registerErrorEvent("Error with getting blocked users" + (e != null ? e.getMessage() : " "));
		}
		// Takes the activity's lock, the same one the search callbacks hold while adding to the
		// tweets list.
		synchronized (this) {
			for (Tweet tweet : tweets) {
				if (tweet != null) {
					String fromUser = tweet.getFromUser();
					if (blockedFromUser == null || !blockedFromUser.contains(fromUser)) {
						if (blockedUsersFromServer == null || !blockedUsersFromServer.contains(fromUser)) {
							tmpList.add(tweet);
						}
					}
				}
			}
			return tmpList;
		}
	}

	private void refreshListOfBlockedUsers() {
		if (app() == null) {
			throw new RuntimeException("AppManager doesn't initialized!!!");
		}
		// A server list already cached in the app is used as is. Otherwise it is parsed from the
		// brand response and cached only when parsing gives a non-null list.
		if (app().getServersBlockedUsers() != null) {
			blockedUsersFromServer = app().getServersBlockedUsers();
			return;
		}
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onResult(String json) {
				blockedUsersFromServer = JSONParserUtils.instance().getBlockedUsersData(json);
				if (blockedUsersFromServer != null) {
					app().setServersBlockedUsers(blockedUsersFromServer);
				}
			}

			@Override
			public void onError(String description, Throwable t) {
				ViewUtils.showShortToast(TwitterView.this, description);
			}
		};
		AppHttpUtils.brandInitialize(callback, AppConfig.instance().getBrandName());
	}

	/**
	 * Each call runs one search on a new thread and asks for 50 results per page. The callback is
	 * invoked from that worker thread. A null query starts no thread.
	 */
	private void searchTweetsForQuery(final String tweetsQuery, final AsyncCallback<Tweet> callback) {
		if (tweetsQuery != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Twitter twitter = new TwitterFactory().getInstance();
						Query query = new Query();
						query.setQuery(tweetsQuery);
						query.setRpp(50);
						QueryResult queryResult = twitter.search(query);
						callback.onResult(queryResult.getTweets());
					} catch (Exception e) {
						callback.onError("Can't get tweets from search", e);
					}
				}
			}).start();
		}
	}

	/**
	 * The ads view goes in as a list header. getItemAtPosition resolves positions through the
	 * list's header-aware adapter, so the header does not shift tweet positions.
	 */
	private void plugListView() {
		tweetsList.setItemsCanFocus(false);
		View adsWebView = ViewUtils.getAdsWebView(this, AppUtils.instance().getTwitterAdsUrl());
		tweetsList.addHeaderView(adsWebView);
		tweetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Tweet item = (Tweet) tweetsList.getItemAtPosition(position);
					goToSingleTweet(item);
				} catch (Exception e) {
					registerErrorEvent("Error while going to single tweet" + (e != null ? e.getMessage() : " "));
				}
			}
		});
	}

	/**
	 * getCount, getItem and getItemId read the captured list directly, and row ids are the tweet
	 * ids.
	 */
	private ArrayAdapter<Tweet> getAdapter(final List<Tweet> items) {
		return new ArrayAdapter<Tweet>(getApplicationContext(), android.R.layout.simple_list_item_1, items) {

			private LayoutInflater mInflater = LayoutInflater.from(TwitterView.this);

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Tweet getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return items.get(position).getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder.TwitterListItem mViewHolder;

				// A row is inflated only when no recycled view is given, and its child views are
				// cached in a holder stored as the view's tag. Recycled rows reuse the holder and
				// only receive new content.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.twiiter_item_layout, null);
					mViewHolder = new ViewHolder.TwitterListItem();
					mViewHolder.setImageView((ImageView) convertView.findViewById(R.id.item_image));
					mViewHolder.setTitleView((TextView) convertView.findViewById(R.id.item_name));
					mViewHolder.setInfoView((TextView) convertView.findViewById(R.id.description));
					mViewHolder.setCreateAtView((TextView) convertView.findViewById(R.id.time_info));
					convertView.setTag(mViewHolder);
				} else {
					mViewHolder = (ViewHolder.TwitterListItem) convertView.getTag();
				}

				Tweet item = items.get(position);
				if (item != null) {
					mViewHolder.getTitleView().setText(items.get(position).getFromUser());
					mViewHolder.getInfoView().setText(items.get(position).getText());
					// A new formatter is made for each row, and the time is written only when the
					// tweet has a creation date.
					final SimpleDateFormat sdfInput = new SimpleDateFormat(SHORT_DATE_FORMAT);
					if (item.getCreatedAt() != null) {
						mViewHolder.getCreateAtView().setText(sdfInput.format(items.get(position).getCreatedAt()));
					}
					String profileImageUrl = items.get(position).getProfileImageUrl();
					ImageUtils.updateImage(profileImageUrl, ImageUtils.ImageSize, ImageUtils.ImageSize, mViewHolder.getImageView());
				}

				return convertView;
			}

		};
	}

	/**
	 * Follows the same list-backed pattern as getAdapter, with an unblock button on each row.
	 */
	private ArrayAdapter<String> getBlockedUserAdapter(final List<String> items) {
		return new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, items) {

			private LayoutInflater mInflater = LayoutInflater.from(TwitterView.this);

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public String getItem(int position) {
				return items.get(position);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder.BlockedUserItem mViewHolder;

				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.blocked_user_item, null);
					mViewHolder = new ViewHolder.BlockedUserItem();
					mViewHolder.setTitleView((TextView) convertView.findViewById(R.id.blocked_user_name));
					Button unblockUserButton = (Button) convertView.findViewById(R.id.unblock_user_button);
					// The listener is created once per inflated row, so it cannot capture a
					// position. After the removal it rebuilds the whole list through
					// showBlockedUsers; a failed removal is logged and the list is still
					// refreshed.
					unblockUserButton.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The button's tag holds the position of the row it currently shows
							String item = items.get((Integer) view.getTag());
							try {
								BlockedUserKeeper.instance().removeFromBlockedUsers(item);
							} catch (BlockedUsersException e) {
								registerErrorEvent("Error with removing blocked users" + (e != null ? e.getMessage() : " "));
							}
							showBlockedUsers();
						}
					});
					mViewHolder.setUnblockButton(unblockUserButton);
					convertView.setTag(mViewHolder);
				} else {
					mViewHolder = (ViewHolder.BlockedUserItem) convertView.getTag();
				}

				// Set on every bind, recycled rows included. A row reused for position 4 therefore
				// unblocks items.get(4).
				convertView.findViewById(R.id.unblock_user_button).setTag(position);
				mViewHolder.getTitleView().setText(items.get(position));

				return convertView;
			}

		};
	}

	private void goToSingleTweet(Tweet item) {
		// Opens the single tweet screen with request code 2, passing the tweet as an extra keyed
		// by the canonical name of the Tweet class.
		Intent intent = new Intent(getApplicationContext(), TweetView.class);
		intent.putExtra(Tweet.class.getCanonicalName(), item);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code, not the request code. Code 2 reloads the search strings,
		// which with a cached set replugs the spinner and reruns the last used search. Code 3
		// starts a branded tweet, and any other code does nothing.
		if (resultCode == 2) {
			refreshSearchStrings();
		} else {
			if (resultCode == 3) {
				try {
					new TweetOperation(TwitterView.this, R.string.tweet_with_brand).perform();
				} catch (Exception e) {
					registerErrorEvent("error with tweeting operation occurs" + (e != null ? e.getMessage() : " "));
				}
			}
		}
	}

	/**
	 * Orders by ascending weight with null items last; weights 5, 1 and 3 come out as 1, 3, 5.
	 */
	private class SearchStringsSortByWeight implements Comparator<SearchTagItem> {
		@Override
		public int compare(final SearchTagItem o1, final SearchTagItem o2) {
			if (o1 == null && o2 == null) {
				return 0;
			} else if (o1 == null) {
				return 1;
			} else if (o2 == null) {
				return -1;
			} else {
				return (o1.getWeight() == o2.getWeight()) ? 0 : (o1.getWeight() > o2.getWeight()) ? 1 : -1;
			}
		}
	}

	/**
	 * Orders newest first by comparing o2 with o1, with null tweets last; a tweet from noon sorts
	 * before one from nine in the morning.
	 */
	private class TweetSortByDate implements Comparator<Tweet> {
		@Override
		public int compare(final Tweet o1, final Tweet o2) {
			if (o1 == null && o2 == null) {
				return 0;
			} else if (o1 == null) {
				return 1;
			} else if (o2 == null) {
				return -1;
			} else {
				return o2.getCreatedAt().compareTo(o1.getCreatedAt());
			}
		}
	}
}
