/*
 * Runs HTTP requests on a thread pool and reports each outcome to an AsyncCallback through a
 * Handler created in the constructor. A request goes out as a POST form when both parameter arrays
 * are non-empty, and as a plain GET otherwise. Status 300 or above, and any exception, arrive
 * through onError; other responses arrive through onResult with the body as text. Requests made
 * after stop() are dropped without any callback.
 */
package com.selvibex.core.utils;

import android.os.Handler;
import android.util.Log;

import com.selvibex.core.api.AsyncCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtils {
	private static final String TAG = "HttpUtils";
	private static final int THREAD_POOL_SIZE = 5;
	private static final int DEFAULT_BUFFER_SIZE = 65536;

	private ExecutorService executors = null;
	private Handler handler = null;

	/**
	 * Handler() binds to the calling thread's Looper, so the object must be built on a Looper
	 * thread, and every callback runs there.
	 */
	public HttpUtils(ExecutorService executorsService) {
		this.handler = new Handler();
		this.executors = executorsService;
	}

	public HttpUtils() {
		this(Executors.newFixedThreadPool(THREAD_POOL_SIZE));
	}

	/**
	 * shutdownNow also interrupts requests in flight. It shares the object lock with
	 * executeRequestAsync, so the shutdown check and the submit there happen without stop()
	 * running between them.
	 */
	public synchronized void stop() {
		try {
			this.executors.shutdownNow();
		} catch (RuntimeException e) {
			Log.e(TAG, "Can't shutdown service executor", e);
		}
	}

	/**
	 * Passes null arrays, so the request is always a GET and any parameters must already be in
	 * baseUrl's query string.
	 */
	public void executeGetRequestAsync(String baseUrl, String[] names, String[] values, AsyncCallback<?> callback) {
		executeRequestAsync(baseUrl, null, null, callback);
	}

	/**
	 * With null or zero-length arrays, this also ends up as a GET.
	 */
	public void executePostRequestAsync(String baseUrl, String[] names, String[] values, AsyncCallback<?> callback) {
		executeRequestAsync(baseUrl, names, values, callback);
	}

	/**
	 * Posting to the handler moves the callback off the worker thread; with a null callback the
	 * result is discarded.
	 */
	private void passResult(final AsyncCallback<?> callback, final String result) {
		handler.post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.onResult(result);
			}
		});
	}

	private void passError(final AsyncCallback<?> callback, final String message, final Throwable throwable) {
		handler.post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.onError(message, throwable);
			}
		});
	}

	private synchronized void executeRequestAsync(final String baseUrl, final String[] names, final String[] values, final AsyncCallback<?> callback) {
		boolean isShutdown = executors.isShutdown() || executors.isTerminated(); 
		if (!isShutdown) {
			Runnable asyncRequest = new Runnable() {
				public void run() {
					executeRequest(baseUrl, names, values, callback);
				}
			};

			executors.execute(asyncRequest);
		}
	}

	private void executeRequest(String baseUrl, String[] names, String[] values, AsyncCallback<?> callback) {
		try {
			String url = baseUrl;

			boolean executeAsPost = false;
			if (names != null && values != null && names.length > 0 && values.length > 0) {
				executeAsPost = true;
			}

			Log.d(TAG, (String.format("request URI: %s", url.split("\\?")[0])));

			HttpResponse response;

			if (executeAsPost) {
				response = executePostHttpRequest(baseUrl, names, values);
			} else {
				response = executeGetHttpRequest(url);
			}

			String result = responseToString(response);
			Log.d(TAG, (String.format("response dump: %s", result)));
			int status = response.getStatusLine().getStatusCode();
			// A 404 with body "x" gives onError("Couldn't connect to server",
			// HttpResponseException(404, "x")), and 3xx statuses count as errors too.
			if (status >= 300) {
				passError(callback, "Couldn't connect to server", new HttpResponseException(status, result));
			} else {
				passResult(callback, result);
			}
		} catch (IOException e) {
			Log.d(TAG, (String.format("IOException: %s", (e != null ? e.toString() : "Couldn't connect to server. Check your internet connection"))));
			passError(callback, "Couldn't connect to server. Check your internet connection", e);
		} catch (Throwable e) {
			Log.d(TAG, (String.format("Throwable: %s", (e != null ? e.toString() : "Couldn't connect to server"))));
			passError(callback, "Couldn't connect to server", e);
		}
	}

	/**
	 * A new client is made for each request. names is indexed up to values.length, so it must be
	 * at least as long as values.
	 */
	private static HttpResponse executePostHttpRequest(String baseUrl, String[] names, String[] values) throws ClientProtocolException, IOException {
		HttpClient client = newHttpClientInstance();
		HttpPost request = new HttpPost(baseUrl);

		boolean haveData = false;
		if (names != null && values != null) {
			haveData = true;
		}

		if (haveData) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(values.length);
			for (int i = 0; i < values.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(names[i], values[i]));
			}
			
			System.out.println("!!!!!!!!!!! baseUrl = " + baseUrl);

			try {
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs, org.apache.http.protocol.HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				// Falls back to UrlEncodedFormEntity's default charset only when UTF-8 is reported
				// unsupported.
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
		}

		request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

		HttpResponse response = client.execute(request);
		return response;
	}

	private static HttpClient newHttpClientInstance() {
		HttpClient client = new DefaultHttpClient();
		HttpProtocolParams.setContentCharset(client.getParams(), org.apache.http.protocol.HTTP.UTF_8);
		return client;
	}

	private static HttpResponse executeGetHttpRequest(String url) throws ClientProtocolException, IOException {
		HttpClient client = newHttpClientInstance();

		HttpUriRequest request = new HttpGet(url);

		HttpResponse response = client.execute(request);
		return response;
	}

	private static final String responseToString(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		StringBuilder builder = new StringBuilder();
		// Lines are appended without separators, so line breaks in the body are lost. Closing the
		// reader also closes the entity stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), DEFAULT_BUFFER_SIZE)) {
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line);
			}
		}
		return builder.toString();
	}
}
