/*
 * A lazily created singleton returning constant brand values; its only mutable state is the
 * Context, null until setContext runs.
 */
package com.selvibex.core.api;

import android.content.Context;

import com.selvibex.core.AuthModel;

/**
 * The brand's fixed configuration, and the application context once the first screen has set it.
 */
public class AppConfig {
	private static AppConfig instance;

	private static final String BRAND_NAME = "majik";
	/**
	 * Taken from AuthModel.RADIO_APP, so AuthModel lookups by getAppType hit the radio entry.
	 */
	private static final String APP_TYPE = AuthModel.RADIO_APP;
	private static final String FLURRY_KEY = "majik-android";

	private Context context;

	private AppConfig() {}

	public static synchronized AppConfig instance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public String getBrandName() {
		return BRAND_NAME;
	}

	public String getAppType() {
		return APP_TYPE;
	}

	public String getFlurryKey() {
		return FLURRY_KEY;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
