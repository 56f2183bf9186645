/*
 * Builds the dialog once in the constructor, so each perform call shows that same dialog again.
 * Both buttons dismiss it first. Connect then opens the login screen with request code 3, the same
 * number TwitterLoginView sets as its success result, so the activity's onActivityResult sees
 * requestCode 3 with resultCode 3 after a login.
 */
package com.selvibex.core.utils.operations;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.selvibex.core.R;
import com.selvibex.core.utils.AbstractOperation;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.views.TwitterLoginView;

/**
 * Offers the Twitter login. Connect starts TwitterLoginView for a result, which reports 3 to the
 * activity after a successful login.
 */
public class ShowTwitterConnectDialogOperation extends AbstractOperation {
	private Dialog dialog;

	public ShowTwitterConnectDialogOperation(Activity activity) {
		super(activity);
		View root = ViewUtils.loadLayout(getActivity(), R.layout.connect_twitter_dialog);
		dialog = new Dialog(getActivity(), R.style.Theme_CustomTheme);
		dialog.setContentView(root);

		root.findViewById(R.id.twitter_authenticate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the launch so it does not linger over the activity when the
				// login screen returns.
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), TwitterLoginView.class);
				getActivity().startActivityForResult(intent, 3);
			}
		});

		root.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void perform() {
		dialog.show();
	}
}
