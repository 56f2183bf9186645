/*
 * Turns one JSON array of three arrays (tag groups, tag-group lines and tags, in that order) into
 * item lists, then builds a map from tag id to group id out of the lines. The constructor does all
 * the parsing; later calls only read the lists. getTagList builds the search entries offered to
 * the user, and findAllLinkedTags turns a chosen entry back into concrete tags, expanding a group
 * through its lines and looking each tag up by id. The lists stay null when the root or its three
 * parts are malformed, and getTagList then returns an empty list.
 */
package com.selvibex.core.api;

import android.util.Log;

import com.selvibex.core.entities.SearchTagItem;
import com.selvibex.core.entities.TagGroupItem;
import com.selvibex.core.entities.TagGroupLineItem;
import com.selvibex.core.entities.TagItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStringsHelper {

    /**
     * Starting as an empty array means a failed parse leaves initLists reading index 0 of an empty
     * array, which throws the JSONException it catches rather than a null dereference.
     */
    private JSONArray root = new JSONArray();

    private List<TagGroupItem> tagGroupList;
    private List<TagGroupLineItem> tagGroupLineList;
    private List<TagItem> tagList;
    /**
     * Maps a tag id to its tag group id; when one tag appears in several lines, the last line read
     * wins.
     */
    private Map<Integer, Integer> tagGroupMap;

    // {[tag_group], [tag_group_line], [tag]}

    // tag_group fields
    private static final String TAG_GROUP_PROPERTY = "tag_group";

    // tag_group line fields
    private static final String TAG_GROUP_LINE_PROPERTY = "tag_group_line";
    private static final String TAG_GROUP_ID = "tag_group_id";
    private static final String TAG_ID = "tag_id";

    // tag fields
    private static final String TAG_PROPERTY = "tag";
    private static final String LIVE = "live";
    private static final String LABEL = "label";
    private static final String QUERY = "query";

    // tag and tag_group shared field
    private static final String ID = "id";
    private static final String UPDATED_AT = "updated_at";
    private static final String CREATED_AT = "created_at";
    private static final String WEIGHT = "weight";

    /**
     * initRoot must run first, since initLists reads the parsed root. If jsonData is not a JSON
     * array, root stays empty and every list stays unset.
     */
    public SearchStringsHelper(String jsonData) {
	this.initRoot(jsonData);
	this.initLists();
    }

    public Map<Integer, Integer> getTagGroupMap() {
	return tagGroupMap;
    }

    public List<TagGroupItem> getTagGroupList() {
	return tagGroupList;
    }

    public List<TagGroupLineItem> getTagGroupLineList() {
	return tagGroupLineList;
    }

    /**
     * A group expands to every tag its lines link that exists in the tag list, in line order; a
     * single tag yields a one-element list.
     */
    public List<TagItem> findAllLinkedTags(SearchTagItem searchTagItem) {
	List<TagItem> linkedTags = new ArrayList<TagItem>();
	if (searchTagItem.isTagGroup()) {
	    List<TagItem> tags = this.getTagsInGroups(searchTagItem.getTagGroupItem());
	    linkedTags.addAll(tags);
	} else {
	    linkedTags.add(searchTagItem.getTagItem());
	}
	return linkedTags;
    }

    /**
     * live tags, tags that belong to a group, and live tag groups
     */
    public List<SearchTagItem> getTagList() {
	List<SearchTagItem> resultsList = new ArrayList<SearchTagItem>();
	// tagList is null when init failed or any tag was malformed, and then no groups are offered
	// either, even if they parsed.
	if (this.tagList != null) {
	    for (TagItem tag : this.tagList) {
		if (tag != null) {
		    if (tag.isLive()) {
			resultsList.add(new SearchTagItem(tag));
		    } else {
			// A tag that is not live is still offered when some tag_group_line links it to a
			// group.
			if (this.getTagGroupMap().get(tag.getId()) != null) {
			    resultsList.add(new SearchTagItem(tag));
			}
		    }
		}
	    }
	    // Groups follow all tags in the result, and only live groups are added.
	    for (TagGroupItem tagGroup : this.tagGroupList) {
		if (tagGroup != null && tagGroup.isLive()) {
		    resultsList.add(new SearchTagItem(tagGroup));
		}
	    }
	}
	return resultsList;
    }

    /**
     * The map is both stored in the field and returned; initLists uses only the field.
     */
    private Map<Integer, Integer> setTagGroupMap(List<TagGroupLineItem> tagGroupLineList) {
	this.tagGroupMap = new HashMap<Integer, Integer>();
	for (TagGroupLineItem item : tagGroupLineList) {
	    this.tagGroupMap.put(item.getTagId(), item.getTagGroupId());
	}
	return this.tagGroupMap;
    }

    private List<Integer> getTagIdsInGroup(TagGroupItem tagGroup) {
	List<Integer> tagIds = new ArrayList<Integer>();
	// Linear scan of every line on each call, matching on group id.
	for (TagGroupLineItem tagGroupLineItem : this.tagGroupLineList) {
	    if (tagGroupLineItem.getTagGroupId() == tagGroup.getId()) {
		tagIds.add(tagGroupLineItem.getTagId());
	    }
	}
	return tagIds;
    }

    private List<TagItem> getTagsInGroups(TagGroupItem tagGroup) {
	List<TagItem> tagsList = new ArrayList<TagItem>();
	List<Integer> tagIds = this.getTagIdsInGroup(tagGroup);
	for (Integer tagId : tagIds) {
	    // Ids with no matching tag are skipped silently.
	    TagItem tag = this.findTagById(tagId);
	    if(tag != null){
		tagsList.add(tag);
	    }
	}
	return tagsList;
    }
    
    private TagItem findTagById(Integer tagId){
	// Returns the first tag in list order with that id, or null if none matches.
	for(TagItem item : this.tagList){
	    if(item.getId() == tagId.intValue()){
		return item;
	    }
	}
	
	return null;
    }

    private void initRoot(String jsonData) {
	try {
	    // On failure the error is logged and root keeps its prior value.
	    this.root = new JSONArray(jsonData);
	} catch (JSONException e) {
	    Log.e("SearchStringHelper", String.format("creating root: %s", e.toString()));
	}
    }

    private JSONArray getRoot() {
	return this.root;
    }

    private void initLists() {
	try {
	    // Positions are fixed: 0 groups, 1 lines, 2 tags. A missing position throws before any
	    // list is set, because all three reads come before the assignments.
	    JSONArray tagGroupJSONArray = this.getRoot().getJSONArray(0);
	    JSONArray tagGroupLineJSONArray = this.getRoot().getJSONArray(1);
	    JSONArray tagJSONArray = this.getRoot().getJSONArray(2);
	    this.tagGroupList = this.getTagGroups(tagGroupJSONArray);
	    this.tagGroupLineList = this.getTagGroupLines(tagGroupLineJSONArray);
	    this.tagList = this.getTags(tagJSONArray);
	    // Runs after tagGroupLineList is assigned, since the map is built from it.
	    this.setTagGroupMap(this.tagGroupLineList);
	} catch (JSONException e) {
	    Log.e("Search strings helper", String.format("error while initializing search string : %s", e.toString()));
	}
    }

    /**
     * One malformed entry makes the whole list empty rather than a partial list.
     */
    private List<TagGroupItem> getTagGroups(JSONArray tagGroupList) {
	List<TagGroupItem> list = new ArrayList<TagGroupItem>();
	try {
	    int count = tagGroupList.length();
	    for (int i = 0; i < count; i++) {
		// Each entry wraps its fields in an object named after the array, here "tag_group"; getInt
		// and getBoolean throw on a missing or mistyped field.
		JSONObject tagGroupInfo = tagGroupList.getJSONObject(i).getJSONObject(TAG_GROUP_PROPERTY);
		TagGroupItem tagGroupItem = new TagGroupItem();
		tagGroupItem.setId(tagGroupInfo.getInt(ID));
		tagGroupItem.setUpdateAt(tagGroupInfo.getString(UPDATED_AT));
		tagGroupItem.setWeight(tagGroupInfo.getInt(WEIGHT));
		tagGroupItem.setLive(tagGroupInfo.getBoolean(LIVE));
		tagGroupItem.setLabel(tagGroupInfo.getString(LABEL));
		tagGroupItem.setCreatedAt(tagGroupInfo.getString(CREATED_AT));

		list.add(tagGroupItem);
	    }
	} catch (JSONException e) {
	    Log.e("tag_group", "error occurs while parsing json object");
	    list = new ArrayList<TagGroupItem>();
	}
	return list;
    }

    /**
     * Same rule as tag groups: one malformed line makes the whole list empty.
     */
    private List<TagGroupLineItem> getTagGroupLines(JSONArray tagGroupLineList) {
	List<TagGroupLineItem> list = new ArrayList<TagGroupLineItem>();
	try {
	    int count = tagGroupLineList.length();
	    for (int i = 0; i < count; i++) {
		// Each line links one tag_id to one tag_group_id.
		JSONObject tagGroupInfo = tagGroupLineList.getJSONObject(i).getJSONObject(TAG_GROUP_LINE_PROPERTY);
		TagGroupLineItem tagGroupLineItem = new TagGroupLineItem();
		tagGroupLineItem.setId(tagGroupInfo.getInt(ID));
		tagGroupLineItem.setTagId(tagGroupInfo.getInt(TAG_ID));
		tagGroupLineItem.setTagGroupId(tagGroupInfo.getInt(TAG_GROUP_ID));
		tagGroupLineItem.setUpdateAt(tagGroupInfo.getString(UPDATED_AT));
		tagGroupLineItem.setCreatedAt(tagGroupInfo.getString(CREATED_AT));

		list.add(tagGroupLineItem);
	    }
	} catch (JSONException e) {
	    Log.e("tag_group line", "error occurs while parsing json object");
	    list = new ArrayList<TagGroupLineItem>();
	}
	return list;
    }

    /**
     * One malformed tag makes the whole list null rather than a partial list.
     */
    private List<TagItem> getTags(JSONArray tagList) {
	List<TagItem> list = new ArrayList<TagItem>();
	try {
	    int count = tagList.length();
	    for (int i = 0; i < count; i++) {
		// Unlike the group parsers, a failure here returns null, which getTagList treats as having
		// no tags at all.
		JSONObject tagInfo = tagList.getJSONObject(i).getJSONObject(TAG_PROPERTY);
		TagItem tagItem = new TagItem();
		tagItem.setId(tagInfo.getInt(ID));
		tagItem.setUpdateAt(tagInfo.getString(UPDATED_AT));
		tagItem.setWeight(tagInfo.getInt(WEIGHT));
		tagItem.setLive(tagInfo.getBoolean(LIVE));
		tagItem.setLabel(tagInfo.getString(LABEL));
		tagItem.setCreatedAt(tagInfo.getString(CREATED_AT));

		list.add(tagItem);
	    }
	} catch (JSONException e) {
	    Log.e("tag", "error occurs while parsing json object");
	    list = null;
	}
	return list;
    }
}
