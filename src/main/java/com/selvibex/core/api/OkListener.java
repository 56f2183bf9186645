package com.selvibex.core.api;

import android.app.Activity;
import android.view.View;

import com.selvibex.core.utils.ViewUtils;

/**
 * Click listener for an OK button: runs the action only when testFields passes, otherwise shows
 * the check's message in an error dialog.
 */
public abstract class OkListener implements View.OnClickListener {
	private Runnable runnable;
	private Activity activity;

	public OkListener(Runnable runnable, Activity activity) {
		this.runnable = runnable;
		this.activity = activity;
	}

	public abstract CheckResult testFields();

	@Override
	public void onClick(View view) {
		CheckResult checkResult = testFields();
		if (checkResult.isSuccess()) {
			runnable.run();
		} else {
			ViewUtils.showErrorDialog(activity, checkResult.getMessage());
		}
	}
}
