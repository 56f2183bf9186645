package com.selvibex.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.android.Facebook;
import com.selvibex.core.R;
import com.selvibex.core.utils.ContextHandler;

/**
 * Facebook login/logout button. A click logs in when the session is not valid and logs out when
 * it is; SessionStore keeps the session and SessionEvents tells the listeners. The image shows the
 * connect picture while logged out and the logout picture while logged in.
 */
public class LoginButton extends ImageButton {
	private Facebook mFb;
	private String[] mPermissions;

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Gives the button its session and the permissions a login asks for, and shows the session's
	 * state.
	 */
	public void init(Facebook fb, String[] permissions) {
		mFb = fb;
		mPermissions = permissions;
		refreshImage();
		setOnClickListener(new ButtonOnClickListener());
	}

	private void refreshImage() {
		setImageResource(mFb.isSessionValid() ? R.drawable.logout_button
				: R.drawable.btn_connect_with_facebook);
	}

	private final class ButtonOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (mFb.isSessionValid()) {
				SessionEvents.onLogoutBegin();
				mFb.logout();
				SessionStore.clear(getContext());
				// Posted, so that what listeners post on logout begin runs before the finish.
				ContextHandler.instance().get().post(new Runnable() {
					public void run() {
						refreshImage();
						SessionEvents.onLogoutFinish();
					}
				});
			} else {
				mFb.authorize((Activity) getContext(), mPermissions, new LoginDialogListener());
			}
		}
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			refreshImage();
			if (mFb.isSessionValid()) {
				SessionStore.save(mFb, getContext());
				SessionEvents.onLoginSuccess();
			} else {
				SessionEvents.onLoginError("The Facebook session is not valid");
			}
		}
	}
}
