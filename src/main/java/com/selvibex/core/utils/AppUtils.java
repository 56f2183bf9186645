/*
 * Builds relative ad page paths under a brand-specific base and appends the app's hashtags to
 * text, through one lazily created shared instance.
 */
package com.selvibex.core.utils;

import com.selvibex.core.AppManager;
import com.selvibex.core.api.AppConfig;

public class AppUtils {
	private static AppUtils _sharedInstance;

	public static AppUtils instance() {
		if (_sharedInstance == null) {
			_sharedInstance = new AppUtils();			
		}
		return _sharedInstance;
	}
	
	private AppUtils() {}
	
	/**
	 * A null hashtag string leaves the text unchanged; otherwise "Go team" with "#tag" gives "Go
	 * team #tag".
	 */
	public String addHashTagTo(String onString) {
		String hashTag = AppManager.instance().getHashTags();
		
		if (hashTag == null) {
			return onString;
		} else {
			return String.format("%s %s", onString, hashTag);
		}
	}

	private String getBaseAdsUrl() {
		return "/ad/brand/" + AppConfig.instance().getBrandName() + "/android/1.0";
	}

	public String getFriendsUrl() {
		return getBaseAdsUrl() + "/smallAdFriends.html";
	}
	
	public String getHostAdsUrl() {
		return getBaseAdsUrl() + "/largeAd.html";
	}

	public String getNewsAdsUrl() {
		return getBaseAdsUrl() + "/smallAdNews.html";
	}
	
	public String getSmallAdsUrl() {
		return "/smallAdTwitter.html";
	}
	
	public String getTwitterAdsUrl() {
		return getBaseAdsUrl() + getSmallAdsUrl();
	}
}
