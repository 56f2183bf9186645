package com.selvibex.core.api;

import java.util.List;

/**
 * Receives the outcome of an asynchronous request. Every method does nothing by default, so
 * subclasses override only what they need.
 */
public abstract class AsyncCallback<T> {
	public void onResult(String result) {
	}

	public void onResult(List<T> result) {
	}

	public void onError(String message, Throwable throwable) {
	}
}
