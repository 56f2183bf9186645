/*
 * Shows a dialog that cannot be cancelled, where the current user edits name, email and password,
 * with the fields filled in from UserDataManager. The commit button gets an OkListener built from
 * testFields and from the runnable returned by localAuthenticationRunnable. That runnable fills
 * blank fields from stored values. It then calls updateUserInfo for an authenticated user and
 * authenticate otherwise. A successful reply is parsed into a UserItem and stored, and the user is
 * marked as logged in locally. Cancel closes the dialog and finishes the host activity.
 */
package com.selvibex.core.utils.operations;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.CheckResult;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.api.OkListener;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.AbstractOperation;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.ValidUtils;
import com.selvibex.core.utils.ViewUtils;

/**
 * Performs logged in user editing.
 */
public class UserEditOperation extends AbstractOperation {	
	private View root;
	private View userNameFrame;
	private EditText userEditNameText;
	private EditText userEditEmailText;
	private EditText userEditPasswordText;
	private Button commitButton;
	private Button cancelButton;
	private ProgressDialog progress;
	private Dialog dialog;
			
	public UserEditOperation(Activity activity) {
		super(activity);
		root  = ViewUtils.loadLayout(getActivity(), R.layout.user_edit_layout);
		dialog =  new Dialog(getActivity(), R.style.Theme_CustomTheme);
		dialog.setContentView(root);
		// The back key cannot close this dialog, so the cancel button is the only way out, and it
		// also finishes the activity.
		dialog.setCancelable(false);
		progress = ViewUtils.getProgressDialog(getActivity());
		userNameFrame = root.findViewById(R.id.user_name_frame);
		userEditNameText = (EditText) root.findViewById(R.id.user_edit_name_text);				
		userEditEmailText = (EditText) root.findViewById(R.id.user_edit_email_text);
		userEditPasswordText = (EditText) root.findViewById(R.id.user_edit_password_text);
		commitButton = (Button) root.findViewById(R.id.user_edit_commit_button);
		cancelButton = (Button) root.findViewById(R.id.user_edit_cancel_button);
		commitButton.setOnClickListener(getOkListener());
		
	  cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(dialog != null){
					dialog.dismiss();
					getActivity().finish();
				}				
			} 
		});
	  
	  userEditPasswordText.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {
			  @Override
			  public void run() {
				  commitButton.performClick();				
			  }
		  }));
	  // Fields are filled in before refreshUI hides the name frame. A hidden name field still
	  // keeps its text, so that text is still read later.
	  bindUserData();
	  refreshUI();  
	}
		
	@Override
	public void perform() {
		if(dialog != null){
			dialog.show();
		}		
	}
	
	private Runnable localAuthenticationRunnable(){
		return new Runnable(){
			@Override
			public void run() {
				AsyncCallback<String> localCallback = new AsyncCallback<String>(){
					@Override
					public void onResult(String result) {
						// Only a non-null result made of whitespace takes this branch. For
						// example, "  " shows the error toast, while null goes on to getUserData.
						if(result != null && result.trim().length() == 0){
							progress.dismiss();
							ViewUtils.showShortToast(getActivity(), R.string.user_edit_error);				
						}else{
							UserItem user = JSONParserUtils.instance().getUserData(result);
							if(user == null){
								progress.dismiss();
								ViewUtils.showShortToast(getActivity(), R.string.user_edit_error);				
							}else{
								// Only on this success path are both the progress dialog and the
								// edit dialog closed. After any error the edit dialog stays open,
								// so the user can try again.
								AppManager.instance().user().storeUserData(user);
								AppManager.instance().user().setLoggedInLocally(true);
								progress.dismiss();
								dialog.dismiss();
							}
						}
					}
					@Override
					public void onError(String description, Throwable throwable) {
						progress.dismiss();
						String errorMessage = getActivity().getResources().getString(R.string.authentication_error);
						ViewUtils.showShortToast(getActivity(), errorMessage);
					}					
				};
				String editUserName = userEditNameText.getText().toString();
		  	String editUserEmail = userEditEmailText.getText().toString();
		  	String editUserPassword = userEditPasswordText.getText().toString();
		  	// The credentials are read before the new password is stored below, so they reflect
		  	// the stored state from before this edit.
		  	String userCredentials = AppManager.instance().user().getUserCredentials();
		  	UserDataManager user = AppManager.instance().user();
	  		// A non-empty password is stored before the request is sent, so it is set whatever the
	  		// server replies.
	  		if(!ValidUtils.isEmptyString(editUserPassword)){
  		  	user.setPassword(editUserPassword);
	  		}
	  		// A blank email or name is replaced with the stored value. A blank password is not
	  		// replaced and is sent exactly as entered.
	  		if(ValidUtils.isEmptyString(editUserEmail)){
	  			editUserEmail = user.getEmail();			  			
	  		}
  			if(ValidUtils.isEmptyString(editUserName)){
  				editUserName = user.getName();
	  		}				  			
		  	progress.show();
	  		// An authenticated user's update is sent with the stored credentials. An
	  		// unauthenticated user is authenticated with email and password only, and the name is
	  		// not sent.
	  		if(user.isAuthenticated()){	  			
	  			AppHttpUtils.updateUserInfo(localCallback, userCredentials, editUserEmail, editUserPassword, editUserName);
	  		}else{
	  			AppHttpUtils.authenticate(localCallback, editUserEmail, editUserPassword);
	  		}				  		
			}			
		};
	}
	
	/**
	 * The name frame is only ever hidden here; nothing in this class makes it visible again.
	 */
	private void refreshUI(){
		UserDataManager user = AppManager.instance().user();
		if(!user.isAuthenticated()){
			userNameFrame.setVisibility(View.GONE);
		}
	}
	
	private void bindUserData(){
		UserDataManager user = AppManager.instance().user();
		String userName = user.getName();
		String userEmail = user.getEmail();
		// Only non-empty stored values overwrite the fields; otherwise the layout's own contents
		// are left as they are.
		if(ValidUtils.isNotEmptyString(userName)) {
    	userEditNameText.setText(userName);
    }
		if(ValidUtils.isNotEmptyString(userEmail)){
		userEditEmailText.setText(userEmail);
		}
	}
	
  private OkListener getOkListener(){
  	return new OkListener(localAuthenticationRunnable(), getActivity()){
  		@Override
  		public CheckResult testFields(){
  			String userName = userEditNameText.getText().toString();
  			String userEmail = userEditEmailText.getText().toString();
  			String userPassword = userEditPasswordText.getText().toString();
  			boolean isEmailEmpty = ValidUtils.checkTextFieldsOnEmpty(userEmail);
  			boolean isPasswordEmpty = ValidUtils.checkTextFieldsOnEmpty(userPassword);
  			boolean isAllEmpty = !ValidUtils.checkTextFieldsOnFilled(userName, userEmail, userPassword);
  			String errorMessage = null;
  			CheckResult checkResult = null;
  			boolean result = false;
  			// For an authenticated user, the check fails only when isAllEmpty is set. The email is
  			// checked only if isEmailEmpty is false, and the password only if isPasswordEmpty
  			// is false and the email check passed.
  			if(AppManager.instance().user().isAuthenticated()){
	  			// Example: an authenticated user who fills only the name gets a successful
	  			// CheckResult with a null message, and email and password are not checked.
	  			if(isAllEmpty){
			  		errorMessage = getActivity().getResources().getString(R.string.empty_fields_error);
			  		checkResult = new CheckResult(errorMessage, result);
	  			}else{
	  				result = true;
	  				checkResult = new CheckResult(null, result);
	  				if(!isEmailEmpty){
	  					checkResult = ValidUtils.checkEmail(getActivity(), userEmail);
	  				} 
		  			if(!isPasswordEmpty && checkResult.isSuccess()){
		  				checkResult = ValidUtils.checkPassword(getActivity(), userPassword);
			  		}
	  			}
  			}else{  				
  				// An unauthenticated user fails only when both email and password are blank. For
  				// example, if only the email is filled, checkEmail runs and, if it passes,
  				// checkPassword is called with the empty password.
  				if(isEmailEmpty && isPasswordEmpty){
		  			errorMessage = getActivity().getResources().getString(R.string.empty_fields_error);
		  			checkResult = new CheckResult(errorMessage, result);
		  		}else{
			  		checkResult = ValidUtils.checkEmail(getActivity(), userEmail);
			  		if(checkResult.isSuccess()){
			  			checkResult = ValidUtils.checkPassword(getActivity(), userPassword);
			  		}
	  			}
  			}
  			return checkResult;
		}
  	};
	}
}
