package com.selvibex.core.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A news topic: its name, its place in the list (lower weight first) and the RSS feeds whose
 * stories it shows.
 */
public class NewsTopicItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private int weight;
	private List<RssFeedItem> rssFeeds = new ArrayList<RssFeedItem>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public List<RssFeedItem> getRssFeeds() {
		return rssFeeds;
	}
}
