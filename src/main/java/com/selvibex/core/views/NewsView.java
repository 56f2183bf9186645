/*
 * Lists news topics ordered by weight, using the topics cached in AppManager when present.
 * Otherwise it shows a progress bar and sends a brand initialization request, passing the user's
 * credentials and Facebook data when the user is signed in. The callback parses the topics, shows
 * them and caches them. An ad banner web view fills the top container, and tapping a topic opens
 * NewsStorySynopsisView with that item.
 */
package com.selvibex.core.views;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.ViewHolder;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.entities.NewsTopicItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.AppUtils;
import com.selvibex.core.utils.ValidUtils;
import com.selvibex.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewsView extends CommonView {
	
	private ListView list;
	private ViewGroup listProgressBar;
	/**
	 * Replaced by reference in sortAndSetTopics, so the adapter and this field hold the same list
	 * that was sorted.
	 */
	private List<NewsTopicItem> news = new ArrayList<NewsTopicItem>();

	@Override
	protected int getLayoutId() {
		return R.layout.news_layout;
	}
	
	@Override
	protected boolean shouldUseRadio() {
		return true;
	}
	
	@Override
	protected void init() {
		try {
			super.init();
			
			initViews();
			
			List<NewsTopicItem> newsTopics =
					AppManager.instance().getTopics();
			
			if (newsTopics != null) {
				sortAndSetTopics(newsTopics);
			} else {
				// The progress bar stays up until newsTopicCallback reports a result or an error.
				ViewUtils.switchViewsVisibility(listProgressBar, list);
				
				UserDataManager user = AppManager.instance().user();
				if (user.isAuthenticated()) {
					// A signed-in user gets the authenticated variant, which sends credentials and
					// the Facebook UID, name and friends along with the brand name.
					AppHttpUtils.brandInitializeAuthenticate(newsTopicCallback,
							AppConfig.instance().getBrandName(), user.getUserCredentials(),
							user.getFacebookUID(), user.getFacebookName(), user.getFacebookFriends());
				} else {
					AppHttpUtils.brandInitialize(newsTopicCallback,
							AppConfig.instance().getBrandName());
				}
			}
		} catch (Exception e) {
			showLoadErrorMessage();
		}
	}
	
	@Override
	protected String getActivityName() {
		return "news";
	}
	
	private void initViews() {
		initAdsBanner();
		
		list = (ListView) findViewById(R.id.news_list_view);
		listProgressBar = (ViewGroup) findViewById(R.id.list_progress_bar);
		
		list.setItemsCanFocus(true);
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	       	@Override
	        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
	    	   // getItemAtPosition goes through the adapter's getItem, so the click sees the item
	    	   // from the sorted list.
	    	   NewsTopicItem item = (NewsTopicItem) list.getItemAtPosition(index);
	    	   goToStorySynopses(item);
	        }
	    });
	}
	
	private void initAdsBanner() {
		View adsWebView = ViewUtils.getAdsWebView(this, AppUtils.instance().getNewsAdsUrl());
		ViewGroup adsContainer = (ViewGroup) findViewById(R.id.news_ads_container);
		
		// Clearing first keeps exactly one banner in the container.
		adsContainer.removeAllViews();
		adsContainer.addView(adsWebView);
	}

	private ArrayAdapter<NewsTopicItem> getAdapter(final List<NewsTopicItem> items) {
		return new ArrayAdapter<NewsTopicItem>(getApplicationContext(), android.R.layout.simple_list_item_1, items) {
			
			private LayoutInflater mInflater = LayoutInflater.from(NewsView.this);
			
			@Override
			public int getCount() {
				return items.size();
			}
			
			@Override
			public NewsTopicItem getItem(int position) {
				return items.get(position);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder.NewsTopicListItem holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.news_topic_item, null);
					holder = new ViewHolder.NewsTopicListItem();
					holder.setNewsTopicLabel((TextView) convertView.findViewById(R.id.news_topic_label));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder.NewsTopicListItem)convertView.getTag();
				}
				holder.getNewsTopicLabel().setText(items.get(position).getTitle());
				return convertView;
			}
		};
	}
	
	private void sortAndSetTopics(List<NewsTopicItem> newsTopicList) {
		if (newsTopicList != null) {
			news = newsTopicList;
			
			// The sort is ascending by weight, so weights 3, 1, 2 are shown as 1, 2, 3.
			Collections.sort(news, new NewsSortByWeight());// sort all by weight of item
			list.setAdapter(getAdapter(news));
		}
	}
	
	private void goToStorySynopses(NewsTopicItem item) {
		Intent intent = new Intent(getApplicationContext(), NewsStorySynopsisView.class);
		
		intent.putExtra(NewsTopicItem.class.getCanonicalName(), item);
		startActivity(intent);
	}
	
	/**
	 * Null items sort last; otherwise lower weight comes first and equal weights compare as 0, so
	 * the stable sort keeps their received order.
	 */
	private class NewsSortByWeight implements Comparator<NewsTopicItem> {
		@Override
		public int compare(NewsTopicItem o1, NewsTopicItem o2) {
			int res = 0;
			
			if (o1 == null && o2 == null) {
				res = 0;
			} else if (o1 == null) {
				res = 1;
			} else if (o2 == null) {
				res = -1;
			} else if (o1.getWeight() == o2.getWeight()) {
				res = 0;
			} else if(o1.getWeight() > o2.getWeight()) {
				res = 1;
			} else {
				res = -1;
			}
			return res;
		}		
	}
	
	/**
	 * As a field initializer this runs in the constructor, before onCreate reaches init, so the
	 * callback is ready when init passes it to the request.
	 */
	private AsyncCallback<NewsTopicItem> newsTopicCallback = new AsyncCallback<NewsTopicItem>() {
		@Override
		public void onResult(String result) {
			if (ValidUtils.isNotEmptyString(result)) {
				JSONParserUtils jsonParser = JSONParserUtils.instance();
				List<NewsTopicItem> topics = jsonParser.getNewsTopic(result);
				if (topics != null) {
					// The topics are sorted in place before being cached, so AppManager stores
					// them already in weight order.
					sortAndSetTopics(topics);
					AppManager.instance().setTopics(topics);
				}
			}
			// The progress bar is hidden for every result, including an empty or unparsable
			// response that leaves the list empty.
			ViewUtils.switchViewsVisibility(list, listProgressBar);
		}
		@Override
		public void onError(String message, Throwable throwable) {
			ViewUtils.switchViewsVisibility(list, listProgressBar);
			// The error message from the request is shown directly to the user as a toast.
			ViewUtils.showShortToast(NewsView.this, message);
		}
	};
}
