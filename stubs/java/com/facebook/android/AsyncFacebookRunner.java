/*
 * Stand-in for the Facebook Android SDK (sign-in stand-in), not the real SDK.
 * Graph requests go over HTTP to the base URL in the system property "facebook.graph.url"
 * (the stand-in server's Graph paths).
 */
package com.facebook.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs Graph requests for a session on a thread of their own and tells the listener there.
 */
public class AsyncFacebookRunner {
	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * GETs base URL + graphPath (e.g. "/me") with the session's access token, off the calling
	 * thread. The answer's body goes to onComplete; a failed connection or an error status to
	 * onIOException.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(System.getProperty("facebook.graph.url") + graphPath
							+ "?access_token=" + fb.getAccessToken());
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					String response;
					try {
						InputStream in = connection.getInputStream();
						response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
						in.close();
					} finally {
						connection.disconnect();
					}
					listener.onComplete(response, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}

	/**
	 * Told on the request's thread. state is null: requests carry none.
	 */
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);
	}
}
