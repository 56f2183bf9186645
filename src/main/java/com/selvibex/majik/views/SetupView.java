/*
 * Registers BrandNavigationManager by its canonical name before the base navigation setup runs,
 * then installs a RadioServiceAccessor built on the application context after the base init.
 */
package com.selvibex.majik.views;

import com.selvibex.core.AppManager;
import com.selvibex.core.views.MainView;
import com.selvibex.majik.navigation.BrandNavigationManager;
import com.selvibex.majik.radio.RadioServiceAccessor;

/**
 * SetupView for the app.
 * 
 */
public class SetupView extends MainView {
	
	@Override
	protected void initNavigationManager() {
		AppManager.instance().setNavigationManager(
				BrandNavigationManager.class.getCanonicalName());
		super.initNavigationManager();
	}
	
	@Override
	protected void init() {
		super.init();
		AppManager.setRadioServiceAccessor(new RadioServiceAccessor(
				getApplicationContext()));
	}
	
}
