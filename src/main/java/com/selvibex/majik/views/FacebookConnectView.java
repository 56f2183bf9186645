/*
 * Runs Facebook sign-in inside a non-cancelable dialog and then signs the user in to the app's own
 * server with the Facebook uid and access token. initViews restores the saved session into
 * mFacebook and registers authListener, and onDestroy removes that same listener. On auth success
 * the listener shows the progress dialog, fetches /me, stores the name, and calls
 * authenticateUsingFacebookData, whose callback saves the parsed user and closes the activity. The
 * flag authenticaionWasCanceled is shared between the cancel path and the server callbacks, so
 * late replies are ignored after a cancel.
 */
package com.selvibex.majik.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.selvibex.core.AppManager;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.ContextHandler;
import com.selvibex.core.utils.ValidUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.facebook.AsyncRequestListener;
import com.selvibex.facebook.FacebookUtils;
import com.selvibex.facebook.LoginButton;
import com.selvibex.facebook.SessionEvents;
import com.selvibex.facebook.SessionStore;
import com.selvibex.core.R;

import org.json.JSONObject;

/**
 * The Activity for Facebook connect.
 * 
 */
public class FacebookConnectView extends Activity {
	/**
	 * Scopes handed to the login button in initViews.
	 */
	private static final String[] PERMISSIONS = new String[] {"publish_stream", "read_stream", "offline_access" };
	private Facebook mFacebook;
	private LoginButton mLoginButton;
	/**
	 * Set only when the progress dialog is cancelled; both server callbacks check it so that a
	 * reply arriving after a cancel neither dismisses dialogs nor shows a toast.
	 */
	private boolean authenticaionWasCanceled = false;
	private Dialog dialog;
	private View root;
	private ProgressDialog progress;
	private Button cancelButton;
	/**
	 * Kept in a field so onDestroy can remove the same instance that initViews added.
	 */
	private CustomAuthListener authListener = new CustomAuthListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = ViewUtils.loadLayout(this, R.layout.connect_facebook_dialog);
		initViews();
		initListeners();
		// initListeners must run after initViews, because it attaches listeners to progress and
		// cancelButton, which initViews creates.
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		SessionEvents.removeAuthListener(authListener);
		super.onDestroy();
	}
	
	private void initViews() {
		dialog = new Dialog(this, R.style.Theme_CustomTheme);
		dialog.setContentView(root);
		// Back cannot dismiss the dialog, so it closes only through the cancel button or the end
		// of the auth flow.
		dialog.setCancelable(false);
		
		progress = ViewUtils.getProgressDialog(FacebookConnectView.this, R.string.authentication, true);
		cancelButton = (Button)root.findViewById(R.id.cancel_button);
		
		mLoginButton = (LoginButton) root.findViewById(R.id.facebook_authenticate_button);		
		mFacebook = new Facebook();
		// The saved session is restored into mFacebook before the login button is initialised with
		// it.
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(authListener);
		mLoginButton.init(mFacebook, PERMISSIONS);
	}
	
	
	private void initListeners() {
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The flag is set before anything else so that a pending server callback sees the
				// cancel.
				authenticaionWasCanceled = true;
				FacebookUtils.getLogInOutButton(FacebookConnectView.this).performClick();
				cancelFacebookConnect();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelFacebookConnect();
			}
		});
	}
	
	
	private void cancelFacebookConnect(){
		if (dialog != null)
			dialog.dismiss();
		// Result code 1 makes FacebookFriendsView.onActivityResult finish as well, so cancelling
		// leaves the friends screen too.
		setResult(1);
		finish();
	}
	
	/**
	 * This listener handles facebook authentication events
	 */
	private class CustomAuthListener implements SessionEvents.AuthListener {
		@Override
		public void onAuthSucceed() {
			// The show call goes through runOnUiThread so it runs on the UI thread whichever
			// thread delivers the event; any failure to show is swallowed.
			runOnUiThread(new Runnable() { public void run() { try {
				if (progress != null)
					{
								progress.show();
								}
			
								} catch (Throwable e) {}
								}
						});
			new AsyncFacebookRunner(mFacebook).request("/me", new AsyncRequestListener(){
				public void onComplete(JSONObject obj) {
					// optString gives an empty string when a key is absent.
					String uid = obj.optString("id");
					String name = obj.optString("name");
					
					AppManager.instance().user().setFacebookName(name);
					final String accessToken = mFacebook.getAccessToken();
					
					// Continues only when checkTextFieldsOnEmpty returns false for uid and token;
					// otherwise nothing further happens here.
					if (!ValidUtils.checkTextFieldsOnEmpty(uid, accessToken)) {
						authenticateUsingFacebookData(uid, accessToken);
					}
				}
			});
		}
		
		@Override
		public void onAuthFail(String error) {
			ViewUtils.showShortToast(FacebookConnectView.this, R.string.authentication_error);
			closeAllViews();
		}
	}

	
	private void authenticateUsingFacebookData(String uid, String accessToken){
		final AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				// After a cancel the reply is dropped entirely.
				if (!authenticaionWasCanceled) {
					if(progress != null) {
						progress.dismiss();
					}
					// A null or whitespace-only reply is handled like a failed login.
					if ((result != null) && (result.trim().length() != 0)){
						UserItem user =JSONParserUtils.instance().
								getUserData(result);
						if( user == null){
							closeAllViews();
							ViewUtils.showShortToast(FacebookConnectView.this, R.string.authentication_error);
						} else {
							AppManager.instance().user().storeUserData(user);
							AppManager.instance().user().setLoggedInFacebook(true);
							closeAllViews();
							ViewUtils.showShortToast(FacebookConnectView.this, R.string.successful_authentication);
						}
					} else {
						closeAllViews();
						ViewUtils.showShortToast(FacebookConnectView.this, R.string.authentication_error);
					}
				}
			}
			
			@Override
			public void onError(String message, Throwable throwable) {
				// The UI work is posted to ContextHandler's handler instead of running on the
				// callback's thread.
				ContextHandler.instance().get().post(new Runnable() {
					@Override
					public void run() {
						if (!authenticaionWasCanceled) {
								if (progress != null)
									progress.dismiss();
								ViewUtils.showShortToast(FacebookConnectView.this, R.string.authentication_error);
								closeAllViews();
						}
					}
				});
			}
		};
		
		final UserDataManager user = AppManager.instance().user();
		// If stored credentials exist, the existing account is updated with the Facebook uid and
		// token; otherwise the server authenticates with the Facebook data alone.
		if(user.getUserCredentials() != null){
			AppHttpUtils.updateUserInfo(callback, user.getUserCredentials(), user.getEmail(),
					user.getPassword(), user.getName(), uid, accessToken, null, null, null);
		} else {
			AppHttpUtils.authenticateUsingFacebookData(callback, uid, accessToken);
		}
	
	}
	
	private void closeAllViews() {
		if (dialog != null)
			dialog.dismiss();
		// No setResult here, so the caller receives the default RESULT_CANCELED (0) rather than 1
		// and stays open.
		finish();
	}
	
}
