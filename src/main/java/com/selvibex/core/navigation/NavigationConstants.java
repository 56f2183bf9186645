/*
 * Defines view keys as the canonical class names of the view classes, so a Tab is selected for a
 * view when its key array holds the same string passed to setActiveTab.
 */
package com.selvibex.core.navigation;

import com.selvibex.core.views.NewsStorySynopsisView;
import com.selvibex.core.views.NewsView;
import com.selvibex.core.views.StoryView;
import com.selvibex.core.views.TweetView;
import com.selvibex.core.views.TwitterView;
import com.selvibex.core.views.host.HostView;

public interface NavigationConstants {

    /**
     * Keys are computed once when the interface is initialised.
     */
    public static final String HOST_VIEW = HostView.class.getCanonicalName();
    public static final String NEWS_VIEW = NewsView.class.getCanonicalName();
    public static final String NEWS_STORY_SYNOPSIS_VIEW = NewsStorySynopsisView.class.getCanonicalName();
    public static final String STORY_VIEW =  StoryView.class.getCanonicalName();
    public static final String TWEET_VIEW = TweetView.class.getCanonicalName();
    public static final String TWITTER_VIEW = TwitterView.class.getCanonicalName();

}
