/*
 * Displays one twitter4j Tweet passed in the intent extras and lets the user tweet, retweet, reply
 * or block its author. init binds the tweet before attaching listeners, because the retweet and
 * reply handlers read tweetItem; a missing tweet throws and shows the load-error message. Every
 * tweet action goes through doTweetAction: when the user is not logged in to Twitter, the
 * operation is parked in unperformTweetAction and a connect dialog is shown, and onActivityResult
 * runs it once a login result arrives. Blocking writes to BlockedUserKeeper on a background task
 * and then closes the activity.
 */
package com.selvibex.core.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.blockedusers.BlockedUserKeeper;
import com.selvibex.core.blockedusers.BlockedUsersException;
import com.selvibex.core.utils.ImageUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.utils.operations.ShowTwitterConnectDialogOperation;
import com.selvibex.core.utils.operations.TweetOperation;

import java.text.SimpleDateFormat;

import twitter4j.Tweet;

public class TweetView extends CommonView {

	private Tweet tweetItem;

	private ImageButton tweetNowButton;
	private Button blockButton;
	private Button replyButton;
	private Button retweetButton;
	private ImageView tweetProfileImage;
	private TextView tweetScreenName;
	private TextView tweetCreatedAt;
	private TextView tweetText;
	private ProgressDialog progress;

	private final String retweetFormat = "RT @%s %s";
	private final String replayFormat = "@%s ";

	/**
	 * Holds at most one pending operation: a second action started while logged out replaces the
	 * first, and it is cleared after it runs.
	 */
	private TweetOperation unperformTweetAction;	

	private String TAG = "Tweet View";

	@Override
	protected int getLayoutId() {
		return R.layout.tweet_layout;
	}

	@Override
	protected void init() {
		try {
			
			super.init();
			initViews();
			bindData();
			initListeners();
			
		} catch (Exception e) {
			showLoadErrorMessage();
		}
	}

	@Override
	protected boolean shouldUseRadio() {
		return true;
	}

	@Override
	protected String getActivityName() {
		return "tweet";
	}

	private void initViews() {

		tweetNowButton = (ImageButton) findViewById(R.id.tweet_now_button);
		blockButton = (Button) findViewById(R.id.tweet_block_button);
		replyButton = (Button) findViewById(R.id.tweet_reply_button);
		retweetButton = (Button) findViewById(R.id.tweet_retweet_button);
		tweetProfileImage = (ImageView) findViewById(R.id.tweet_profile_image);
		tweetScreenName = (TextView) findViewById(R.id.tweet_screen_name);
		tweetCreatedAt = (TextView) findViewById(R.id.tweet_created_at);
		tweetText = (TextView) findViewById(R.id.tweet_text);

		progress = ViewUtils.getProgressDialog(this);
	}

	private void initListeners() {
		tweetNowButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TweetOperation tweetOp = new TweetOperation(
								TweetView.this, R.string.tweet_with_brand);
						doTweetAction(tweetOp);
					}
				});

		retweetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Built at click time from the bound tweet, so the text always reflects the tweet
				// shown.
				String initialText = String.format(retweetFormat,
						tweetItem.getFromUser(), tweetItem.getText());
				TweetOperation tweetOp = new TweetOperation(TweetView.this,
						R.string.btn_retweet_text, initialText);
				doTweetAction(tweetOp);
			}
		});

		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String initialText = String.format(replayFormat,
						tweetItem.getFromUser());
				TweetOperation tweetOp = new TweetOperation(TweetView.this,
						R.string.btn_reply_text, initialText);
				doTweetAction(tweetOp);
			}
		});
		
		blockButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(TweetView.this);
				// With setCancelable(false), back or an outside tap cannot close the confirmation,
				// so the user must answer yes or no.
				builder.setMessage(R.string.block_user_dialog_message)
				       .setCancelable(false)
				       .setPositiveButton(R.string.dialog_yes_label, new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				        	   // The block is stored off the UI thread. onPreExecute closes the
				        	   // confirmation and shows a waiting toast first. onPostExecute
				        	   // returns result 2 only if storing succeeded, and finishes either way.
				        	   new AsyncTask<Void, Void, Boolean>(){
									@Override
									protected Boolean doInBackground(Void... params) {
										try {
											// The author's screen name is the value recorded as
											// blocked.
											BlockedUserKeeper.instance().addToBlockedUsers(tweetItem.getFromUser());
										} catch (BlockedUsersException e){
											// Returning false leaves the activity result unset, so
											// the caller does not treat the user as blocked.
											Log.e(TAG, e != null ? e.getMessage() : "Error with adding blocked user");
											return false;
										}
										return true;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										// result code for a successfully blocked user
										if (result)
											TweetView.this.setResult(2);
										finish();
									}

									@Override
									protected void onPreExecute() {
										if(dialog != null)
											dialog.dismiss();
										ViewUtils.showShortToast(TweetView.this, R.string.waiting);
									}			        	   
				        	   }.execute();				        	   
				           }
				       })
				       .setNegativeButton(R.string.dialog_no_label, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   if(dialog != null)
									dialog.dismiss();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result code for a successful twitter login
		if(resultCode == 3){
			// Runs only when doTweetAction parked an operation. The field is cleared even when
			// perform throws, so a failed tweet is not retried on a later login result.
			if(unperformTweetAction != null) {
				try {
					unperformTweetAction.perform();
				} catch (Exception e) {
					Log.e(TAG, e != null ? e.getMessage() : "error with tweeting operation occurs");
				}
				unperformTweetAction = null;
			}
		}
	}
	
	/**
	 * Login state is checked at each click. Exceptions from perform or from showing the connect
	 * dialog are only logged, so the user sees no error message.
	 */
	private void doTweetAction(TweetOperation tweet) {		
		try{
			if(AppManager.instance().user().isLoggedInTwitter())
				tweet.perform();
			else {
				unperformTweetAction = tweet;
				new ShowTwitterConnectDialogOperation(this).perform();
			}
		} catch(Exception e) {
			Log.e(TAG, e != null ? e.getMessage() : "error with tweeting operation occurs");
		}
	}

	private void bindData() {

		// The key is Tweet's canonical name; a null result is turned into an exception so init
		// shows the load-error message.
		this.tweetItem = (Tweet) this.getIntent().getExtras()
				.get(Tweet.class.getCanonicalName());

		if (tweetItem == null) {
			throw new RuntimeException("tweet item mustn't be null!");

		}

		// Passes ImageUtils.ImageSize as both width and height, so the profile image is requested
		// square.
		ImageUtils.updateImage(tweetItem.getProfileImageUrl(), ImageUtils.ImageSize, ImageUtils.ImageSize,
				tweetProfileImage); // set adaptable size

		tweetScreenName.setText(tweetItem.getFromUser());
		// The date line stays empty when createdAt is null; SHORT_DATE_FORMAT is not declared here
		// and must be inherited.
		if (tweetItem.getCreatedAt() != null) {

			SimpleDateFormat sdfInput = new SimpleDateFormat(SHORT_DATE_FORMAT);
			tweetCreatedAt.setText(sdfInput.format(tweetItem.getCreatedAt()));
		}
		// The text is turned into clickable link spans, and the LinkMovementMethod set next is
		// what makes taps on those spans open the links.
		tweetText.setText(ViewUtils.getTextWithClickableLinsk(tweetItem
				.getText()));
		tweetText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	

	

}
