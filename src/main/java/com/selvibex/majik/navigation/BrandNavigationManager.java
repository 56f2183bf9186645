/*
 * Builds the brand's navigation bar from five tabs. Each tab pairs an icon, the view keys that
 * belong to it, and a callback that reports the tab's root view through onViewChanged.
 * initNavigationBar uses the activity field for its context. createManager makes a fresh instance
 * and runs init on it with the given activity.
 */
package com.selvibex.majik.navigation;

import android.app.Activity;
import android.content.Context;

import com.selvibex.core.navigation.NavigationBar;
import com.selvibex.core.navigation.NavigationManager;
import com.selvibex.core.navigation.Tab;
import com.selvibex.core.views.MainView;
import com.selvibex.core.views.NewsView;
import com.selvibex.core.views.host.HostView;
import com.selvibex.core.R;
import com.selvibex.majik.views.FacebookFriendsView;
import com.selvibex.majik.views.settings.SettingsView;

public class BrandNavigationManager extends NavigationManager implements BrandNavigationConstants{
	
	@Override
	public void initNavigationBar() {
		Context context = activity.getApplicationContext();
		navigationBar = new NavigationBar(context);
		
		// Each tab is tied to every view key in its array, while its callback names only the tab's
		// root view class.
		Tab friendsTab = new Tab(context, R.drawable.tab_friends_src, new String[]{FRIENDS_VIEW}, new Runnable() {
			@Override
			public void run() {
				onViewChanged(FacebookFriendsView.class);
			}
		});
		Tab mainTwitterTab = new Tab(context, R.drawable.tab_twitter_src, new String[]{TWITTER_VIEW, TWEET_VIEW}, new Runnable() {
			@Override
			public void run() {
				onViewChanged(MainView.class);
			}
		});
		
		Tab hostTab = new Tab(context, R.drawable.tab_host_src, new String[]{HOST_VIEW}, new Runnable() {
			@Override
			public void run() {
				onViewChanged(HostView.class);
			}
		});
		
		Tab newsTab = new Tab(context, R.drawable.tab_news_src,new String[]{NEWS_VIEW, NEWS_STORY_SYNOPSIS_VIEW, STORY_VIEW}, new Runnable() {
			@Override
			public void run() {
				onViewChanged(NewsView.class);
			}
		});
		
		Tab settingsTab = new Tab(context, R.drawable.tab_settings_src, new String[]{SETTINGS_VIEW, SETTINGS_IFAN_VIEW}, new Runnable() {
			@Override
			public void run() {
				onViewChanged(SettingsView.class);
			}
		});
		
		// Tabs are added in this order, so the host tab sits after news even though it is built
		// before it.
		navigationBar.addTab(friendsTab);
		navigationBar.addTab(mainTwitterTab);
		navigationBar.addTab(newsTab);
		navigationBar.addTab(hostTab);
		navigationBar.addTab(settingsTab);
	}

	@Override
	public NavigationManager createManager(Activity activity) {
		// Returns a new manager rather than this one, initialised with the activity before it is
		// handed back.
		NavigationManager manager = new BrandNavigationManager();
		manager.init(activity);
		return manager;
	}
}
