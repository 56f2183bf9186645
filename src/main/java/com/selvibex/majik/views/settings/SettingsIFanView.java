/*
 * Runs a hidden server-settings screen that shows the brand name with its version and the current
 * host. It lets the user switch the server by typing a key, and it offers a local logout. init()
 * looks up the views first, then attaches listeners, binds the labels and fills serverMap. Typing
 * a key, or pressing Enter, goes through the submit handler. That handler resolves the key through
 * serverMap, stores the result in AppManager, clears the user's data and closes the screen. The
 * logo button toggles between the server-url container and the close button.
 */
package com.selvibex.majik.views.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvibex.core.AppManager;
import com.selvibex.core.HostModel;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.blockedusers.BlockedUserKeeper;
import com.selvibex.core.utils.FileUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.views.CommonView;
import com.selvibex.facebook.FacebookUtils;
import com.selvibex.core.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsIFanView extends CommonView {
    private Button closeButton;
	private Button cancelButton;
	private Button submitButton;
	private EditText settingUrlEdittext;
	private TextView ifanAppVersionTextView;
	private TextView databaseHostTextView;	
	
	private ViewGroup serverUrlContainer;
	private ImageButton ifanLogoButton;
	private Button logoutButton;
	
	/**
	 * Maps each accepted input to a server host; a full host name and its short alias resolve to
	 * the same value. LinkedHashMap keeps insertion order, and lookup is an exact, case-sensitive
	 * match.
	 */
	private Map<String, String> serverMap = new LinkedHashMap<String, String>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.settings_ifan_layout;
	}
	
	@Override
	protected void init() {
		// initViews must run before initListeners and bindData because both dereference the fields
		// it sets; serverMap is filled last, which works because it is only read when submit is
		// clicked.
		super.init();
		initViews();
		initListeners();		
		bindData();
		fillServerUrls();
	}
	
	private void initViews() {		
		ifanAppVersionTextView = (TextView) findViewById(R.id.settings_brand_version_textview);
		databaseHostTextView = (TextView) findViewById(R.id.settings_databee_host);
		settingUrlEdittext = (EditText) findViewById(R.id.settings_url_edittext);
		cancelButton = (Button) findViewById(R.id.settings_cancel_button);
		closeButton = (Button) findViewById(R.id.settings_close_button);		
		submitButton = (Button) findViewById(R.id.settings_submit_button);
		ifanLogoButton = (ImageButton) findViewById(R.id.settings_ifan_logo_btn);
		logoutButton = (Button) findViewById(R.id.settings_logout_button);
		serverUrlContainer = (ViewGroup) findViewById(R.id.settings_server_secret_containter);
		
	}
	
	private void initListeners() {
		cancelButton.setOnClickListener(getExitClickListener());
		closeButton.setOnClickListener(getExitClickListener());
		ifanLogoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The argument order follows the container's current visibility, so each tap flips
				// which of the two views is shown.
				if(serverUrlContainer.getVisibility() == View.VISIBLE) {
					ViewUtils.switchViewsVisibility(closeButton, serverUrlContainer);
				} else {
					ViewUtils.switchViewsVisibility(serverUrlContainer, closeButton);
				}
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				try {
					// The raw text is used as the key with no trimming, so input with a stray
					// space, such as " dev", finds no entry and shows the error dialog.
					String key = settingUrlEdittext.getText().toString();
					String newServerUrl = getKfanServerUrl(key);
					if(newServerUrl != null) {
						AppManager.instance().setSettingsServerUrl(newServerUrl);
						ViewUtils.showShortToast(SettingsIFanView.this, R.string.successful_changed_setting_url);
						
						// The toast only tells the user they were signed out when a local login
						// existed, but clearData runs either way, because the old session belongs
						// to the previous server.
						UserDataManager user = AppManager.instance().user();						
						if(user.isLoggedInLocally()) {
							ViewUtils.showShortToast(SettingsIFanView.this, R.string.sign_out);
						}
						user.clearData();
						finish();
					} else {
						ViewUtils.showErrorDialog(SettingsIFanView.this, R.string.incorrect_setting_url);
					}
				} catch (Exception e) {
					// Failures are only reported through registerErrorEvent; the user sees no
					// message and the screen stays open.
					String errorMessage = e != null ? e.getMessage() : "Error while submitting new settings url";				
					registerErrorEvent(errorMessage);
				}			
			}
		});
				
		// Enter is routed through performClick so that keyboard and button share one validation
		// and switch path.
		settingUrlEdittext.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {			
			@Override
			public void run() {
				submitButton.performClick();
			}			
		}));		
		
		logoutButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				try {				
					ViewUtils.showShortToast(SettingsIFanView.this, R.string.logout);			
					
					AppManager app = AppManager.instance();								
					// The Facebook flag is read before clearData below, so the Facebook logout is
					// triggered while the flag still reflects the session.
					if(app.user().isLoggedInFacebook()) {
						FacebookUtils.getLogInOutButton(SettingsIFanView.this).performClick();			
					}
					// Unlike submit, logout clears the local state but does not finish the screen.
					app.user().clearData();
					FileUtils.resetPollVotes(getApplicationContext());
					BlockedUserKeeper.instance().removeAllBlockedUsers();
					HostModel.instance().clear();							
				} catch (Exception e) {
					ViewUtils.showShortToast(SettingsIFanView.this, e.getMessage());				
					registerErrorEvent(e != null ? e.getMessage() : "Error while doing logout");					
				}
			}
		});
	}
	
	private void fillServerUrls() {
		serverMap.put("rails.server.example", "rails.server.example");
		serverMap.put("rails2.server.example", "rails2.server.example");
		
		serverMap.put("railsdev.server.example", "railsdev.server.example" );
		serverMap.put("railsdemo.server.example", "railsdemo.server.example" );
		
		// short aliases for quick typing
		serverMap.put("rr", "rails.server.example" );
		serverMap.put("beta", "rails2.server.example" );
		serverMap.put("dev", "railsdev.server.example" );
		serverMap.put("demo", "railsdemo.server.example" );		
	}
	
	/**
	 * Returns null for any key not in serverMap, including empty text; the submit handler treats
	 * null as invalid input.
	 */
	private String getKfanServerUrl(String key) {		
		return serverMap.get(key);
	}
	
	private void bindData() {
		ifanAppVersionTextView.setText(getFullBrandAppVersion());
		databaseHostTextView.setText(AppManager.instance().getHostUrl());
	}
	
	private String getFullBrandAppVersion(){
		// Two spaces separate the brand name from the version, e.g. a brand "Brand" with version
		// "1.2" gives "Brand  1.2".
		return String.format("%s  %s", AppConfig.instance().getBrandName(), AppManager.instance().getBrandAppVersion());
	}
	
	private View.OnClickListener getExitClickListener() {
		return new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				finish();
			}
		};
	}
	
	@Override
	protected String getActivityName() {
		return "settings ifan";
	}  
}
