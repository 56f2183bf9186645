package com.selvibex.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph request listener that parses the answer to a JSONObject and hands it to
 * {@link #onComplete(JSONObject)} on the request's thread. Failures are only logged.
 */
public abstract class AsyncRequestListener implements RequestListener {
	private static final String TAG = "AsyncRequestListener";

	public void onComplete(String response, Object state) {
		try {
			onComplete(new JSONObject(response));
		} catch (JSONException e) {
			Log.e(TAG, "Facebook answer is not a JSON object: " + response, e);
		}
	}

	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "Facebook request failed", e);
	}

	/**
	 * Called with the parsed answer.
	 */
	public abstract void onComplete(JSONObject obj);
}
