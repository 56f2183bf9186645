package com.selvibex.core.entities;

/**
 * An entry of the search list: either a single tag or a tag group. Its text is the label of the
 * one it holds.
 */
public class SearchTagItem {
	private TagItem tagItem;
	private TagGroupItem tagGroupItem;

	public SearchTagItem(TagItem tagItem) {
		this.tagItem = tagItem;
	}

	public SearchTagItem(TagGroupItem tagGroupItem) {
		this.tagGroupItem = tagGroupItem;
	}

	public boolean isTagGroup() {
		return tagGroupItem != null;
	}

	/**
	 * Null for a group entry.
	 */
	public TagItem getTagItem() {
		return tagItem;
	}

	/**
	 * Null for a tag entry.
	 */
	public TagGroupItem getTagGroupItem() {
		return tagGroupItem;
	}

	public String getLabel() {
		return isTagGroup() ? tagGroupItem.getLabel() : tagItem.getLabel();
	}

	public int getWeight() {
		return isTagGroup() ? tagGroupItem.getWeight() : tagItem.getWeight();
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
