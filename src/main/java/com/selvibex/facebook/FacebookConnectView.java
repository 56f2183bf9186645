/*
 * Runs Facebook login inside a non-cancelable dialog and turns a successful login into an app
 * account session. The Facebook object is restored from SessionStore, and CustomAuthListener is
 * registered with SessionEvents. When login succeeds, the listener shows the progress dialog,
 * requests "/me", records the user's name, and passes the uid and access token to
 * authenticateUsingFacebookData. That method either updates the stored account or authenticates
 * anew, then stores the returned user and marks them as logged into Facebook. The cancel button or
 * a cancelled progress dialog sets result code 1 and finishes, and the canceled flag makes any
 * later server callback do nothing.
 */
package com.selvibex.facebook;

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
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.ContextHandler;
import com.selvibex.core.utils.ValidUtils;
import com.selvibex.core.utils.ViewUtils;

import org.json.JSONObject;

public class FacebookConnectView extends Activity {

    /**
     * These permissions are handed to the login button in initViews.
     */
    private static final String[] PERMISSIONS =
            new String[] { "publish_stream", "read_stream", "offline_access" };

    /**
     * Set only when the progress dialog is cancelled; both server callbacks check it, so a late
     * reply neither dismisses dialogs nor shows a toast.
     */
    private boolean authenticaionWasCanceled = false;

    private Facebook mFacebook;
    private LoginButton mLoginButton;

    private Dialog dialog;
    private ProgressDialog progress;

    private Button cancelButton;
    private View root;
    private CustomAuthListener authListener = new CustomAuthListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root layout must exist before initViews, which puts it into the dialog and finds
        // both buttons inside it.
        root = ViewUtils.loadLayout(this, R.layout.connect_facebook_dialog);

        initViews();
        initListeners();

        // The activity never sets its own content view, so the dialog is the whole visible screen.
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops SessionEvents from calling back into a destroyed activity.
        SessionEvents.removeAuthListener(authListener);
        super.onDestroy();
    }

    private void initViews() {
        dialog = new Dialog(this, R.style.Theme_CustomTheme);
        dialog.setContentView(root);
        // With the dialog not cancelable, the back key does not close it; the only way out is the
        // cancel button.
        dialog.setCancelable(false);

        progress = ViewUtils.getProgressDialog(this, R.string.authentication, true);

        cancelButton = (Button) root.findViewById(R.id.cancel_button);
        mLoginButton = (LoginButton) root.findViewById(R.id.facebook_authenticate_button);

        // Create the Facebook object.
        mFacebook = new Facebook();

        // The saved session is restored before the listener is registered and before the login
        // button reads mFacebook's state.
        SessionStore.restore(mFacebook, this);
        SessionEvents.addAuthListener(authListener);

        // init the login button so that its correct state is shown on the screen, and pass it the
        // permissions to use.
        mLoginButton.init(mFacebook, PERMISSIONS);
    }

    private void initListeners() {
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                // Set before anything else, so callbacks already in flight see the cancellation.
                authenticaionWasCanceled = true;

                // Get the facebook singleton button and perform a click on it in order to stop the
                // facebook connect.
                FacebookUtils.getLogInOutButton(FacebookConnectView.this).performClick();

                cancelFacebookConnect();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                cancelFacebookConnect();
            }
        });
    }

    private void cancelFacebookConnect() {
        if (dialog != null) {
            dialog.dismiss();
        }

        // Result code 1 is exactly what FacebookFriendsView.onActivityResult checks to close
        // itself.
        setResult(1);

        finish();
    }

    private void authenticateUsingFacebookData(String uid, String accessToken) {
        AsyncCallback<String> callback = new AsyncCallback<String>() {

            @Override
            public void onResult(String result) {
                if (!authenticaionWasCanceled) {
                    if (progress != null) {
                        progress.dismiss();
                    }

                    // A null, empty or whitespace-only reply is treated as an authentication
                    // error.
                    if (result != null && result.trim().length() != 0) {
                        UserItem user = JSONParserUtils.instance().getUserData(result);

                        // A reply that getUserData cannot turn into a user counts as an error too.
                        if (user == null) {
                            closeAllViews();
                            ViewUtils.showShortToast(FacebookConnectView.this,
                                    R.string.authentication_error);
                        } else {
                            AppManager.instance().user().storeUserData(user);
                            // This flag decides whether FacebookFriendsView loads friends or opens
                            // this screen.
                            AppManager.instance().user().setLoggedInFacebook(true);

                            closeAllViews();

                            ViewUtils.showShortToast(FacebookConnectView.this,
                                    R.string.successful_authentication);
                        }
                    } else {
                        closeAllViews();
                        ViewUtils.showShortToast(FacebookConnectView.this,
                                R.string.authentication_error);
                    }
                }
            }

            @Override
            public void onError(String code, Throwable t) {
                // The UI work is posted through the handler from ContextHandler rather than run
                // directly in the callback.
                ContextHandler.instance().get().post(new Runnable() {
                    public void run() {
                        if (!authenticaionWasCanceled) {
                            if (progress != null) {
                                progress.dismiss();
                            }

                            ViewUtils.showShortToast(FacebookConnectView.this,
                                    R.string.authentication_error);
                            closeAllViews();
                        }
                    }
                });
            }
        };

        UserDataManager user = AppManager.instance().user();

        // When the user already has app credentials, the Facebook uid and token are attached to
        // that account, along with the stored email, password and name. Otherwise the server
        // authenticates from the Facebook data alone.
        if (user.getUserCredentials() != null) {
            AppHttpUtils.updateUserInfo(callback, user.getUserCredentials(),
                    user.getEmail(), user.getPassword(), user.getName(), uid, accessToken, null,
                    null, null);
        } else {
            AppHttpUtils.authenticateUsingFacebookData(callback, uid, accessToken);
        }
    }

    /**
     * Unlike cancelFacebookConnect, no result is set here, so the caller receives Android's
     * default result code rather than 1 and stays open.
     */
    private void closeAllViews() {
        if (dialog != null) {
            dialog.dismiss();
        }

        finish();
    }

    private class CustomAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
            // Shown through runOnUiThread; any Throwable from show, for example when the window is
            // already gone, is swallowed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progress != null) {
                            progress.show();
                        }
                    } catch (Throwable t) {
                        // Ignore.
                    }
                }
            });

            // The "/me" request runs asynchronously, and its result arrives in onComplete.
            new AsyncFacebookRunner(mFacebook).request("/me", new AsyncRequestListener() {

                @Override
                public void onComplete(JSONObject obj) {
                    // optString yields an empty string for a missing key. Authentication proceeds
                    // only when ValidUtils.checkTextFieldsOnEmpty returns false for the uid and
                    // the token.
                    String uid = obj.optString("id");
                    String name = obj.optString("name");

                    AppManager.instance().user().setFacebookName(name);

                    String accessToken = mFacebook.getAccessToken();

                    if (!ValidUtils.checkTextFieldsOnEmpty(uid, accessToken)) {
                        authenticateUsingFacebookData(uid, accessToken);
                    }
                }
            });
        }

        public void onAuthFail(String error) {
            // The error toast is shown before the activity finishes.
            ViewUtils.showShortToast(FacebookConnectView.this, R.string.authentication_error);

            closeAllViews();
        }
    }

}
