package com.selvibex.core.utils;

import android.app.Activity;

/**
 * A user action run on top of an activity, usually through a dialog.
 */
public abstract class AbstractOperation {
	private Activity activity;

	public AbstractOperation(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public abstract void perform();
}
