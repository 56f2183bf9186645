/*
 * Shows a story synopsis's web link in an embedded WebView, with back and forward buttons and a
 * share dialog. init finds the views, attaches listeners, then reads the StorySynopsisItem from
 * the launching intent's extras and loads its link, and any exception along the way ends in the
 * load-error message. The item is kept in a field so the share dialog's open-in-browser and email
 * actions can reuse its link later, and both do nothing when no item was bound.
 */
package com.selvibex.core.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.selvibex.core.R;
import com.selvibex.core.entities.StorySynopsisItem;

public class StoryView extends CommonView {

	private WebView storyWebView;
	private ImageButton backArrowButton;
	private ImageButton forwardArrowButton;
	private Button shareButton;

	@Override
	protected int getLayoutId() {
		return R.layout.story;
	}

	@Override
	protected void init() {
		// The order matters: listeners and bindData both use the views found by initViews. A
		// launch without extras makes getExtras() return null, and the resulting
		// NullPointerException is caught below.
		try {
			
			super.init();
			initViews();
			initListeners();
			bindData();

		} catch (Exception e) {
			showLoadErrorMessage();
		}
	}

	@Override
	protected String getActivityName() {
		return "story";
	}

	private void initViews() {

		storyWebView = (WebView) findViewById(R.id.story_webview);
		// Setting a plain WebViewClient makes clicked links load inside this WebView, so they
		// enter its history for the back and forward buttons.
		storyWebView.setWebViewClient(new WebViewClient());
		backArrowButton = (ImageButton) findViewById(R.id.back_arrow_button);
		forwardArrowButton = (ImageButton) findViewById(R.id.forward_arrow_button);
		shareButton = (Button) findViewById(R.id.share_button);

	}

	/**
	 * Set only by bindData when the extra is present; while it is null both share actions return
	 * without doing anything.
	 */
	private StorySynopsisItem storySynopsisItem;

	private void bindData() {

		// The extra's key is the item class's canonical name, so the launching code must store it
		// under that same key.
		StorySynopsisItem item = (StorySynopsisItem) this.getIntent()
				.getExtras()
				.get(StorySynopsisItem.class.getCanonicalName());
		if (item != null) {
			this.storySynopsisItem = item;
			String link = storySynopsisItem.getLink();
			if (link != null)
				storyWebView.loadUrl(storySynopsisItem.getLink());
		}
	}

	private void initListeners() {

		backArrowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The canGoBack and canGoForward checks make taps at either end of the history do
				// nothing.
				if (storyWebView.canGoBack())
					storyWebView.goBack();
			}
		});

		forwardArrowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (storyWebView.canGoForward())
					storyWebView.goForward();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareDialog(); // send email, open at the web
			}
		});

	}

	private void showShareDialog() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.story_share_layout,
				(ViewGroup) findViewById(R.id.story_share_layout_root));
		Button openInBrowserButton = (Button) popupView
				.findViewById(R.id.open_in_browser);
		Button emailLinkButton = (Button) popupView
				.findViewById(R.id.email_link);
		Button cancelButton = (Button) popupView.findViewById(R.id.cancel);

		// The dialog is shown before the button listeners are attached; each handler closes this
		// same final dialog after running its action.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.setView(popupView).create();
		dialog.show();

		openInBrowserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openLinkInBrowser();
				dismissDialog(dialog);

			}
		});

		emailLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				emailLink();
				dismissDialog(dialog);

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismissDialog(dialog);
			}
		});

	}

	private void emailLink() {
		if (storySynopsisItem == null)
			return;
		// ACTION_SEND with text/plain goes through a chooser, so the user picks which app sends
		// the message.
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "recipient@mail.example", "" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"email link");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "email text");
		// putExtra with the same key replaces the earlier value, so the body sent is this line
		// ending in the story link.
		String link = "Story synopsis link:" + storySynopsisItem.getLink()
				+ "\n";

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);

		StoryView.this.startActivity(Intent.createChooser(emailIntent,
				"Send mail..."));

	}

	private void openLinkInBrowser() {

		// Guards against both a missing item and an item without a link before Uri.parse is
		// called.
		String link = storySynopsisItem != null ? storySynopsisItem.getLink() : null;
		if (link != null) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(link));
			startActivity(browserIntent);
		}
	}

	private void dismissDialog(AlertDialog dialog) {
		if (dialog != null)
			dialog.dismiss();
	}
}
