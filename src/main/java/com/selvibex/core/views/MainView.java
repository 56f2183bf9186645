/*
 * Entry activity: after the common setup it starts AppService, requests brand settings if
 * AppManager has not marked them as loaded, then opens TwitterView and finishes itself.
 */
package com.selvibex.core.views;

import android.content.Intent;

import com.selvibex.core.AppManager;
import com.selvibex.core.AppService;
import com.selvibex.core.R;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.utils.AppHttpUtils;

import java.util.Map;

public class MainView extends CommonView {
	
	@Override
	protected int getLayoutId() {
		return R.layout.main ;
	}
	
	@Override
	protected void init() {
		try {
			super.init();
			
			startService(new Intent(this, AppService.class));
	        
			AppManager app = AppManager.instance();
			if (!app.isBrandInitialized()) {
				initBrand();
			}
			
			// Navigation happens right after initBrand returns, without waiting for onResult.
			goToTwitterView();
		} catch (Exception e) {
			// Any exception, including one from super.init, only shows the load error toast.
			showLoadErrorMessage();
		}
	}
	
	@Override
	protected String getActivityName() {
		return "entry point";
	}
	
	private void goToTwitterView() {
		Intent intent = new Intent(this.getApplicationContext(), TwitterView.class);
		
		MainView.this.startActivity(intent);
        // Finishing removes the entry screen, so Back from TwitterView does not return to it.
        MainView.this.finish();
	}
	
	private void initBrand() {
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			
			@Override
			public void onResult(String result) {
				Map<String, String> settings = 
					JSONParserUtils.instance().getSettings(result);
				AppManager app = AppManager.instance();
				app.saveSettings(settings);
				
				// The flag is set only after settings are saved; onError does nothing, so the flag
				// stays false and the next launch requests the settings again.
				app.setBrandInitialized(true);
			}
			
			@Override
			public void onError(String message, Throwable t) {
			}
		};
		
		AppHttpUtils.brandInitialize(callback, AppConfig.instance().getBrandName());
	}
}
