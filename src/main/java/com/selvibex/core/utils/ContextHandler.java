package com.selvibex.core.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Gives a Handler on the main thread, for posting UI work from any thread.
 */
public class ContextHandler {
	private static ContextHandler instance;

	private Handler handler = new Handler(Looper.getMainLooper());

	private ContextHandler() {}

	public static synchronized ContextHandler instance() {
		if (instance == null) {
			instance = new ContextHandler();
		}
		return instance;
	}

	public Handler get() {
		return handler;
	}
}
