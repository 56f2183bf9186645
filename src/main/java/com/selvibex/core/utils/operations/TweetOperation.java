/*
 * Builds a custom-themed dialog holding a text field and send and cancel buttons, and posts the
 * entered text as a status update through twitter4j. The constructor wires the listeners, and
 * perform only shows the dialog. Pressing send, or Enter in the text field, runs tweet. If the
 * text is empty, tweet shows an error dialog. Otherwise it shows a progress dialog and sends the
 * text, with a hashtag added, on a background thread using the current user's stored OAuth token.
 * Once that thread finishes, the progress dialog and the tweet dialog are closed on the UI thread
 * whatever the outcome.
 */
package com.selvibex.core.utils.operations;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.utils.AbstractOperation;
import com.selvibex.core.utils.AppUtils;
import com.selvibex.core.utils.ValidUtils;
import com.selvibex.core.utils.ViewUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

/**
 * Performs tweet sending.
 */
public class TweetOperation extends AbstractOperation {
	private static final String TAG = "TweetOperation";
	private View root;
	private EditText tweetEditText;
	private Button sendButton;
	private Button cancelButton;
	private ProgressDialog progress;
	private Dialog dialog;
	
	/**
	 * The two-argument constructor has to run first because it creates tweetEditText, which would
	 * still be null when setText is called.
	 */
	public TweetOperation(Activity activity, int titleId, String initialText) {
		this(activity, titleId);
		this.tweetEditText.setText(initialText);
	}
	
	public TweetOperation(Activity activity, int titleId) {
		super(activity);
		root = ViewUtils.loadLayout(getActivity(), R.layout.tweet_dialog_layout);
		dialog = new Dialog(getActivity(), R.style.Theme_CustomTheme);
		dialog.setContentView(root);
		progress = ViewUtils.getProgressDialog(getActivity());
		TextView titleView = (TextView) root.findViewById(R.id.tweet_title_textview);
		titleView.setText(titleId);
		tweetEditText = (EditText) root.findViewById(R.id.tweet_edittext);		
		sendButton = (Button) root.findViewById(R.id.tweet_send_button);
		cancelButton = (Button) root.findViewById(R.id.tweet_cancel_button);
		
		// Enter is routed through performClick, so it takes the same path as the send button,
		// empty-text check included.
		tweetEditText.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {
			@Override
			public void run() {
				sendButton.performClick();				
			}
		}));
		
	  sendButton.setOnClickListener(new View.OnClickListener() {			
  		@Override
  		public void onClick(View v) {
  			tweet();
  		}
  	});
    		
    cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			} 
		});
	}
	
	@Override
	public void perform() {
		if (dialog != null){
			dialog.show();
		}
	}
	
	private void tweet(){
		// Read on the UI thread and captured as final, so the background thread sends the text
		// exactly as it was when send was pressed.
		final String tweet = tweetEditText.getText().toString();
		if(ValidUtils.isEmptyString(tweet)){
			ViewUtils.showErrorDialog(getActivity(), R.string.empty_fields_error);
		}else{
			progress.show();
			// The network call runs off the UI thread, so each toast and dismiss it triggers is
			// posted back with runOnUiThread.
			Thread thread = new Thread(new Runnable(){
				@Override
			  public void run() {
					try{
						UserDataManager user = AppManager.instance().user();
		  			Twitter twitter = new TwitterFactory().getInstance();
		  			twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		  			// Both the consumer pair and this user token must be set before updateStatus,
		  			// or the request cannot be signed.
		  			AccessToken accToken = new AccessToken(user.getTwitterOauthToken(),
		                             user.getTwitterOauthSecret());
		  			twitter.setOAuthAccessToken(accToken);		  				 			
						twitter.updateStatus(AppUtils.instance().addHashTagTo(tweet));
					}catch (TwitterException e) {
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								ViewUtils.showShortToast(getActivity(), R.string.tweet_error);
							}							
						});
					} catch (Exception e) {
						Log.e(TAG, e != null ? e.getMessage() : "error while tweeting");
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								ViewUtils.showShortToast(getActivity(), R.string.tweet_error);
							}
						});
					}finally{
						// Finally runs on success and on failure, so both dialogs close either
						// way; if posting to the UI thread throws, the error is only logged.
						try{
							getActivity().runOnUiThread(new Runnable(){
								@Override
							  public void run() {
									if (progress != null) progress.dismiss();
									if (dialog != null) dialog.dismiss();
							  }
							});
						}catch (Exception e) {
							Log.e(TAG, e != null ? e.getMessage() : "error while tweeting");
						}
					}					
				}
			});
			thread.start();
		}
	}
}
