package com.selvibex.core.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.ViewUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

/**
 * Twitter login. The OAuth authorization page opens in the web view; when it leads to the
 * callback URL, the verifier is traded for an access token and the Twitter data signs the user in
 * to the server. A successful login returns result code 3.
 */
public class TwitterLoginView extends Activity {
	private static final String CALLBACK_URL = "majik-twitter://oauth-callback";

	private Twitter twitter;
	private RequestToken requestToken;
	private WebView webView;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_TwitterLoginTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login_layout);
		progress = ViewUtils.getProgressDialog(this, R.string.authentication, true);

		webView = (WebView) findViewById(R.id.twitter_oauth_internal_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the callback is caught; the Twitter pages load in the web view.
				if (url.startsWith(CALLBACK_URL)) {
					getAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}
		});

		progress.show();
		// The OAuth requests go over the network, so they run off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							webView.loadUrl(requestToken.getAuthorizationURL());
						}
					});
				} catch (TwitterException e) {
					fail(R.string.twitter_login_error);
				}
			}
		}).start();
	}

	private void getAccessToken(final String verifier) {
		progress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					authenticateUsingTwitterData(String.valueOf(accessToken.getUserId()),
							accessToken.getToken(), accessToken.getTokenSecret());
				} catch (TwitterException e) {
					fail(R.string.twitter_authentication_error);
				}
			}
		}).start();
	}

	private void authenticateUsingTwitterData(String uid, String token, String secret) {
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				UserItem userItem = JSONParserUtils.instance().getUserData(result);
				if (userItem == null) {
					fail(R.string.twitter_authentication_error);
				} else {
					progress.dismiss();
					AppManager.instance().user().storeUserData(userItem);
					AppManager.instance().user().setLoggedInTwitter(true);
					ViewUtils.showShortToast(TwitterLoginView.this, R.string.successful_authentication);
					// result code for a successful twitter login
					setResult(3);
					finish();
				}
			}

			@Override
			public void onError(String message, Throwable throwable) {
				fail(R.string.twitter_authentication_error);
			}
		};

		UserDataManager user = AppManager.instance().user();
		// With stored credentials, the Twitter data is attached to the existing account.
		if (user.getUserCredentials() != null) {
			AppHttpUtils.updateUserInfo(callback, user.getUserCredentials(), null, null, null,
					null, null, uid, token, secret);
		} else {
			AppHttpUtils.authenticateUsingTwitterData(callback, uid, token, secret);
		}
	}

	/**
	 * Shows the message and closes the screen without a result.
	 */
	private void fail(final int messageId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.dismiss();
				ViewUtils.showShortToast(TwitterLoginView.this, messageId);
				finish();
			}
		});
	}
}
