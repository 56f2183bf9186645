package com.selvibex.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A Twitter search tag. Its label is the text searched for, unless a query list was set: a tag
 * group is handed out as a TagItem whose queries are the labels of the tags linked to it.
 */
public class TagItem {
	private int id;
	private String label;
	private int weight;
	private boolean live;
	private String createdAt;
	private String updateAt;
	private List<String> query;

	public TagItem() {
	}

	public TagItem(String label) {
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setUpdateAt(String updateAt) {
		this.updateAt = updateAt;
	}

	/**
	 * The texts to search for: the query list when one was set, else the label alone.
	 */
	public List<String> getQuery() {
		if (query != null) {
			return query;
		}
		List<String> result = new ArrayList<String>();
		result.add(label);
		return result;
	}

	public void setQuery(List<String> query) {
		this.query = query;
	}

	@Override
	public String toString() {
		return label;
	}
}
