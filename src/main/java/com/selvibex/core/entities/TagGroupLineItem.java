/*
 * Join row between tags and tag groups; only the two linked ids can be read back, while its own id
 * and time strings have no getters.
 */
package com.selvibex.core.entities;

/**
 * Links one tag to one tag group.
 */
public class TagGroupLineItem {
	private int id;
	private int tagId;
	private int tagGroupId;
	private String createdAt;
	private String updateAt;

	public void setId(int id) {
		this.id = id;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public int getTagGroupId() {
		return tagGroupId;
	}

	public void setTagGroupId(int tagGroupId) {
		this.tagGroupId = tagGroupId;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setUpdateAt(String updateAt) {
		this.updateAt = updateAt;
	}
}
