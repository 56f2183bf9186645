/*
 * Runs the account settings screen: it shows the user's name and email, connects to and
 * disconnects from Facebook and Twitter, and links to SettingsIFanView. init() sets up the views
 * and listeners, then subscribes an AppManager observer that onDestroy removes. initViews restores
 * the Facebook session and registers auth and logout listeners. A successful Facebook auth fetches
 * "/me" and hands the uid and token to authenticateUsingFacebookData, while a Facebook logout or a
 * Twitter disconnect goes through doLogoutOf to the server. One progress dialog is shared by these
 * asynchronous paths and is shown and dismissed around each request.
 */
package com.selvibex.majik.views.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.selvibex.core.AppManager;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.CheckResult;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.ContextHandler;
import com.selvibex.core.utils.ValidUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.utils.operations.UserEditOperation;
import com.selvibex.core.views.CommonView;
import com.selvibex.core.views.TwitterLoginView;
import com.selvibex.facebook.AsyncRequestListener;
import com.selvibex.facebook.LoginButton;
import com.selvibex.facebook.SessionEvents;
import com.selvibex.facebook.SessionStore;
import com.selvibex.core.R;

import org.json.JSONObject;

public class SettingsView extends CommonView {
	private TextView accountName;
	private TextView emailTextView;
    private Button editButton;
    private Button sendFeedback;
    private ImageButton ifanButton;
    private ImageButton twitterButton;
    /**
     * Custom Facebook login/logout button; it is initialised with mFacebook and PERMISSIONS in
     * initViews.
     */
    private LoginButton logoutFacebookButton;

    /**
     * One Facebook instance is shared by the button, the "/me" request and the access-token read
     * in CustomAuthListener.
     */
    private Facebook mFacebook;
    
    /**
     * Shared by the Facebook authentication, Facebook logout and server logout paths; the
     * callbacks null-check it before use.
     */
    private ProgressDialog progress;
    
    private static final String[] PERMISSIONS =
        new String[] {"publish_stream", "read_stream", "offline_access"};

    @Override
    protected int getLayoutId() {
        return R.layout.settings_layout;
    }

    @Override
    protected void init() {
        // Any exception during setup, including the IllegalStateException from app(), ends in the
        // load error message instead of propagating. In that case the observer is not subscribed.
        try {
            super.init();
            initViews();
            initListeners();
            bindData();

            // Paired with unSubscribe in onDestroy so the observer does not keep receiving events
            // after the screen is gone.
            app().subscribe(observer);
        } catch (Exception e) {
            showLoadErrorMessage();
        }
    }

    @Override
    protected boolean shouldUseRadio() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        app().unSubscribe(observer);
    }

    private void refreshTwitterButtonState(){
    	// The button image doubles as the Twitter state indicator; the click handler reads the
    	// same flag to choose between logout and login.
    	if(user().isLoggedInTwitter()){
    		twitterButton.setImageResource(R.drawable.logout_of_twitter);
    	} else {
    		twitterButton.setImageResource(R.drawable.btn_connect_with_twitter);
    	}
    }
    
    private void initViews() {
        twitterButton = (ImageButton) findViewById(R.id.settings_tweeter_button);
        editButton = (Button) findViewById(R.id.settings_edit_button);
        sendFeedback = (Button) findViewById(R.id.settings_send_feedback_button);
        ifanButton = (ImageButton) findViewById(R.id.ifan_button);
        accountName = (TextView) findViewById(R.id.settings_account_text);
        emailTextView = (TextView) findViewById(R.id.settings_email_text);
        // Created before any listener is attached, because the callbacks show and dismiss it.
        progress = ViewUtils.getProgressDialog(SettingsView.this);
        
        logoutFacebookButton = (LoginButton) findViewById(R.id.settings_facebook_logout_button);     
        
        mFacebook = new Facebook();
        // Loads the stored session into mFacebook before the button is initialised with that same
        // instance.
        SessionStore.restore(mFacebook, this);
        SessionEvents.addAuthListener(new CustomAuthListener());
        SessionEvents.addLogoutListener(new CustomLogoutListener());
        logoutFacebookButton.init(mFacebook, PERMISSIONS);        
        
        refreshTwitterButtonState();
    }

    /**
     * Shows the progress dialog, then sends the Facebook uid and token to the server. When the
     * user already has credentials, the stored account is updated with the Facebook ids; otherwise
     * the server authenticates with the Facebook data alone. A non-empty reply that parses to a
     * UserItem is stored and marks the user as logged in through Facebook.
     */
    private void authenticateUsingFacebookData(final String uid, final String accessToken){
    	try{ 
    		runOnUiThread(new Runnable() {                
                @Override
                public void run() {
                	if(progress != null) {
                		progress.show();                		
                	}
                }
            });
    		
    		AsyncCallback<String> callback = new AsyncCallback<String>() {                
                @Override
                public void onResult(String result) {
                	if(progress != null) {
                		progress.dismiss();
                	}
                	// An empty or whitespace-only reply gets the same authentication error as one
                	// that does not parse to a user.
                	if(result != null && result.trim().length() != 0){
                		UserItem user = JSONParserUtils.instance().getUserData(result);           		
                    	if(user == null){
                    		ViewUtils.showShortToast(SettingsView.this, R.string.authentication_error);
                    	} else {
                    		user().storeUserData(user);
                    		user().setLoggedInFacebook(true);                    		
                    		ViewUtils.showShortToast(SettingsView.this, R.string.successful_authentication);
                    	}                		
                	} else {
                		ViewUtils.showShortToast(SettingsView.this, R.string.authentication_error);                		
                	}
                }
                
                @Override
                public void onError(String errorDesc, Throwable tr) {
                	// Dismissing the dialog and showing the toast are posted through the
                	// ContextHandler's handler instead of running directly in the callback.
                	ContextHandler.instance().get().post(new Runnable() {
                			@Override
                			public void run() {
                				if(progress != null) {
                					progress.dismiss();
                				}
                				ViewUtils.showShortToast(SettingsView.this, R.string.authentication_error);
                			}
                	});
                }
            };
            
            // Existing credentials decide between linking Facebook to the current account and
            // signing in with Facebook only.
            if(user().getUserCredentials() != null){
            	AppHttpUtils.updateUserInfo(callback, user().getUserCredentials(), user().getEmail(), 
            			user().getPassword(), user().getName(), uid, accessToken, null, null, null);
            } else{
            	AppHttpUtils.authenticateUsingFacebookData(callback, uid, accessToken);
            }
    	} catch(Exception e){
    		String errorMessage = "Error while authentication using facebook data on settings view" +
    				(e != null ? e.getMessage() : " ");
    				
    		registerErrorEvent(errorMessage);
    	}     	
    }
    
    private void initListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UserEditOperation(SettingsView.this).perform();
            }
        });

        ifanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSettingIfanView();
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View view) {
            	if(user().isLoggedInTwitter()){
            		doLogoutOf("twitter");
            	} else{            		
            		Intent intent = new Intent(SettingsView.this, TwitterLoginView.class);
            		// Request code 3 is sent so TwitterLoginView's outcome comes back through
            		// onActivityResult.
            		startActivityForResult(intent, 3);
            	}
            }            
        });        

        sendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	String appInfoFormat = "%s %s %s";
            	ViewUtils.email(SettingsView.this, new String[] { "feedback@mail.example" },
            					String.format(appInfoFormat,app().getPlatformType(), AppConfig.instance().getBrandName(), app().getBrandAppVersion()), "");
            }
        });
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
    	// The Twitter button is refreshed only when the returned result code equals 3; any other
    	// result leaves its image unchanged.
    	if(resultCode == 3){
    		refreshTwitterButtonState();
    	}	
    }
    
    private AppManager app() {
        // Every helper reaches AppManager through here, so a missing instance fails fast with
        // IllegalStateException instead of a NullPointerException later.
        if (AppManager.instance() == null) {
            throw new IllegalStateException("AppManager mustn't be null!!!");
        }
        return AppManager.instance();
    }

    private UserDataManager user() {
        return app().user();
    }    
    
    private void goToSettingIfanView(){
    	Intent intent = new Intent(getApplicationContext(), SettingsIFanView.class );
		startActivity(intent);	
    }
    
    
    /**
     * Asks the server to disconnect the named service using the stored credentials. On success,
     * only the flag matching "facebook" or "twitter" is cleared. Both outcomes toast the
     * CheckResult message, and onError toasts the error description.
     */
    private void doLogoutOf(final String thirdPartyService){
    	progress.show();
    	AsyncCallback<String> callback = new AsyncCallback<String>() {                
            @Override
            public void onResult(String result) {
            	if(progress != null) {
            		progress.dismiss();                		
                }
            	CheckResult checkResult = getCheckResult(result);
            	if(checkResult.isSuccess()){
            		UserDataManager user = user();
            		if ("facebook".equals(thirdPartyService)) {
            			user.setLoggedInFacebook(false);
            		} else if ("twitter".equals(thirdPartyService)) {
            			user.setLoggedInTwitter(false);               			
            		}  
            		ViewUtils.showShortToast(SettingsView.this, checkResult.getMessage());
            	} else{
            		ViewUtils.showShortToast(SettingsView.this, checkResult.getMessage());
            	}
            }
            
            @Override
            public void onError(String errorDesc, Throwable tr) {
            	if(progress != null) {
            		progress.dismiss();
            	}
            	ViewUtils.showShortToast(SettingsView.this, errorDesc);
            }
        };
        
        AppHttpUtils.logout(callback, user().getUserCredentials(), thirdPartyService);    	
    }
    
    
    /**
     * Success means the reply parses to a UserItem; an empty string, whitespace or an unparseable
     * reply yields the authentication error text with success false.
     */
    private CheckResult getCheckResult(String result){
    	CheckResult checkResult;
    	Context ctx = getApplicationContext();
    	String errorMessage = ctx.getResources().getString(R.string.authentication_error);
    	String successMessage = ctx.getResources().getString(R.string.successful_logged_out);
    	
    	if(result != null && result.trim().length() != 0){
    		UserItem user = JSONParserUtils.instance().getUserData(result);           		
        	if(user == null){
        		checkResult = new CheckResult(errorMessage, false);
        	} else {                   		
        		checkResult = new CheckResult(successMessage, true); 
        	}                		
    	} else {
    		checkResult = new CheckResult(errorMessage, false);                		
    	} 
    	return checkResult;
    }
    
    private void bindData() {
        UserDataManager user = user();
        setTextTo(accountName, user.getName());
        setTextTo(emailTextView, user.getEmail());
    }

    private void setTextTo(TextView textView, String val) {
    	// Null or empty values show the unset placeholder text instead of a blank field.
    	String unsetValue = getApplicationContext().getResources().getString(R.string.unset_text_value);
        if (ValidUtils.isEmptyString(val)) {
            textView.setText(unsetValue);
        } else {
            textView.setText(val);
        }
    }

    /**
     * On Facebook auth success, requests the "/me" profile and passes its "id" and the session's
     * access token on to the server.
     */
    private class CustomAuthListener implements SessionEvents.AuthListener {
        public void onAuthSucceed() {      	                        
        	new AsyncFacebookRunner(mFacebook).request("/me", new AsyncRequestListener() {        	
				@Override
				public void onComplete(JSONObject obj) {
					// A null profile response is ignored, so the user gets no feedback in that
					// case.
					if(obj != null){
						String uid = obj.optString("id");
						String accessToken = mFacebook.getAccessToken();
						// If either the uid or the token is empty, the handler returns without
						// contacting the server.
						if(ValidUtils.checkTextFieldsOnEmpty(uid, accessToken)){
	        				return;
	        			} else {
	        				authenticateUsingFacebookData(uid, accessToken);
	        			}
					}
				}				
			});
        }

        public void onAuthFail(String error) {
            ViewUtils.showShortToast(SettingsView.this, R.string.authentication_error);
        }
    }

    private class CustomLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {  
        	// Shows the dialog through the ContextHandler's handler while the Facebook logout
        	// begins.
        	ContextHandler.instance().get().post(new Runnable() {				
				@Override
				public void run() {
					 if(progress != null)progress.show();
				}
			});
            
        }
        
        public void onLogoutFinish() {
        	// Dismissed here; doLogoutOf shows it again if a server logout follows.
        	if(progress != null)progress.dismiss();
        	
        	UserDataManager usr = user();
			// The server logout runs only while the app still records a Facebook login; its
			// success callback then clears that flag.
			if(usr.isLoggedInFacebook()){
				doLogoutOf("facebook");
			}
        }
    }
    
    @Override
    protected String getActivityName() {
        return "settings";
    }

    /** all changes in udm broadcast its state with help of AppManager observers, we also would like to do the same */
    private AppManager.Observer observer = new AppManager.Observer() {
        // Re-reads name and email from UserDataManager so the labels show the latest values after
        // any change.
        @Override
        public void onUserEmailChanged() {
            bindData();
        }

        @Override
        public void onTwitterAuthentionChanged() {
            refreshTwitterButtonState();
        }
    };


}
