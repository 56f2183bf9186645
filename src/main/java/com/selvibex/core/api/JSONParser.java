package com.selvibex.core.api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the JSON array of the last response, which subclasses walk through getRoot.
 */
public class JSONParser {
	private JSONArray root;

	public void initRoot(String json) throws JSONException {
		root = new JSONArray(json);
	}

	public JSONArray getRoot() {
		return root;
	}
}
