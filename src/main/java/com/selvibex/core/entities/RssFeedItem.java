package com.selvibex.core.entities;

import java.io.Serializable;

/**
 * An RSS feed of a news topic.
 */
public class RssFeedItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
