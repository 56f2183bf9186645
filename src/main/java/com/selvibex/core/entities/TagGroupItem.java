/*
 * Plain holder for a tag group's server fields; SearchTagItem reads its label and weight, and the
 * time strings are stored without getters.
 */
package com.selvibex.core.entities;

/**
 * A group of search tags, linked to its tags by TagGroupLineItems.
 */
public class TagGroupItem {
	/**
	 * The value that a TagGroupLineItem's tagGroupId points at.
	 */
	private int id;
	private String label;
	private int weight;
	private boolean live;
	private String createdAt;
	private String updateAt;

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
}
