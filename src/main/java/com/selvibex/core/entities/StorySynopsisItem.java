package com.selvibex.core.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * One story of an RSS feed: title, synopsis, publication date (null when the feed gives none) and
 * the link to the story's page.
 */
public class StorySynopsisItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String synopsis;
	private Date datePublished;
	private String link;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}

	public Date getDatePublished() {
		return datePublished;
	}

	public void setDatePublished(Date datePublished) {
		this.datePublished = datePublished;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
