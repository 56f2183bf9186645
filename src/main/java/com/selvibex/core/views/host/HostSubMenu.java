/*
 * Keeps one list of host items and swaps it with an opened item held in a shared container,
 * toggling which of the two is visible. Voting sends the chosen option to the server, copies the
 * returned counts into the local options, then appends the poll id to the voted-polls file. That
 * file decides both what a click opens and each poll row's image, and the fresh adapter built in
 * showList picks up the change.
 */
package com.selvibex.core.views.host;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvibex.core.AppManager;
import com.selvibex.core.HostModel;
import com.selvibex.core.R;
import com.selvibex.core.ViewHolder;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.entities.DealItem;
import com.selvibex.core.entities.HostItem;
import com.selvibex.core.entities.PollItem;
import com.selvibex.core.entities.PollOptionItem;
import com.selvibex.core.polls.Poll;
import com.selvibex.core.polls.PollOptions;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.FileUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.views.CommonView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the deals or the polls, as HostView chose them under this class's canonical name. A deal
 * opens its page; a poll not yet voted opens its options, a voted one its results. The opened
 * item takes the list's place until Cancel or Back.
 */
public class HostSubMenu extends CommonView {

	private ListView list;
	private ViewGroup contentContainer;
	/**
	 * Filled once in init and never changed afterwards; it backs the adapter, so a row position
	 * indexes it directly.
	 */
	private List<HostItem> items = new ArrayList<HostItem>();

	@Override
	protected int getLayoutId() {
		return R.layout.host_poll_layout;
	}

	@Override
	protected String getActivityName() {
		return "host sub menu";
	}

	@Override
	protected void init() {
		super.init();
		list = (ListView) findViewById(R.id.host_list_view);
		contentContainer = (ViewGroup) findViewById(R.id.host_poll_container);

		// Only the exact extra "Deals" picks deals; any other value, or no extra at all, gives
		// polls.
		if ("Deals".equals(getIntent().getStringExtra(HostSubMenu.class.getCanonicalName()))) {
			items.addAll(HostModel.instance().getDeals());
		} else {
			items.addAll(HostModel.instance().getPolls());
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				HostItem item = items.get(index);
				// Anything that is not a DealItem is cast to PollItem, so the model must supply
				// only these two kinds.
				if (item instanceof DealItem) {
					showDeal((DealItem) item);
				} else if (FileUtils.isPollVoted(HostSubMenu.this, item.getId())) {
					showResults((PollItem) item);
				} else {
					showVote((PollItem) item);
				}
			}
		});
		showList();
	}

	@Override
	public void onBackPressed() {
		// Back with an item open returns to the list rather than leaving the screen.
		if (contentContainer.getVisibility() == View.VISIBLE) {
			showList();
		} else {
			super.onBackPressed();
		}
	}

	private void showList() {
		// A new adapter, so that a poll voted meanwhile shows its voted image.
		list.setAdapter(getAdapter());
		ViewUtils.switchViewsVisibility(list, contentContainer);
	}

	private void showContent(View content) {
		// Removes the previous item's view so the container holds just one.
		contentContainer.removeAllViews();
		contentContainer.addView(content);
		ViewUtils.switchViewsVisibility(contentContainer, list);
	}

	private void showDeal(DealItem deal) {
		View root = ViewUtils.loadLayout(this, R.layout.host_deal_layout);
		WebView webView = (WebView) root.findViewById(R.id.host_content_web_view);
		// With a WebViewClient set, links on the deal page load in this web view instead of an
		// outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(deal.getUrl());
		showContent(root);
	}

	/**
	 * One radio button per option; each button's id is its option's id.
	 */
	private void showVote(final PollItem poll) {
		View root = ViewUtils.loadLayout(this, R.layout.poll_vote_layout);
		((TextView) root.findViewById(R.id.poll_question)).setText(poll.getQuestion());
		final RadioGroup options = (RadioGroup) root.findViewById(R.id.poll_vote_container);
		for (PollOptionItem option : poll.getPollOptions()) {
			RadioButton button = (RadioButton) ViewUtils.loadLayout(this, R.layout.poll_vote_item);
			// The option id becomes the button id, so the checked id passed to submitVote is the
			// option id itself.
			button.setId(option.getId());
			button.setText(option.getAnswer());
			options.addView(button);
		}

		root.findViewById(R.id.submit_vote_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RadioGroup reports -1 when no button is checked.
				if (options.getCheckedRadioButtonId() == -1) {
					ViewUtils.showShortToast(HostSubMenu.this, R.string.empty_fields_error);
				} else {
					submitVote(poll, options.getCheckedRadioButtonId());
				}
			}
		});
		root.findViewById(R.id.cancel_vote_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList();
			}
		});
		showContent(root);
	}

	private void submitVote(final PollItem poll, int optionId) {
		final ProgressDialog progress = ViewUtils.getProgressDialog(this);
		progress.show();
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				progress.dismiss();
				try {
					// The answer holds the poll with the vote counted: its counts replace ours.
					JSONArray answered = new JSONObject(result).getJSONObject("poll").getJSONArray("poll_options");
					for (int i = 0; i < answered.length(); i++) {
						JSONObject answer = answered.getJSONObject(i);
						// Options that the answer leaves out keep their old counts.
						for (PollOptionItem option : poll.getPollOptions()) {
							if (option.getId() == answer.getInt("id")) {
								option.setVotes(answer.getInt("votes"));
							}
						}
					}
					// Saved only after a parsable answer, so a failed submit keeps the poll
					// votable here.
					FileUtils.savePollVote(HostSubMenu.this, poll.getId());
					showResults(poll);
				} catch (JSONException e) {
					ViewUtils.showShortToast(HostSubMenu.this, R.string.server_error);
				}
			}

			@Override
			public void onError(String message, Throwable throwable) {
				progress.dismiss();
				ViewUtils.showShortToast(HostSubMenu.this, message);
			}
		};
		// Only the option id, as text, is sent with the credentials and brand; the poll id is not.
		AppHttpUtils.submitVoteData(callback, String.valueOf(optionId),
				AppManager.instance().user().getUserCredentials(), AppConfig.instance().getBrandName());
	}

	private void showResults(PollItem poll) {
		// Percents are taken of this total with integer division; for example, 1 vote of 3 gives
		// 33, so the percents may add up to less than 100.
		int votes = 0;
		for (PollOptionItem option : poll.getPollOptions()) {
			votes += option.getVotes();
		}
		Poll result = new Poll(this, poll.getQuestion(), votes);
		for (PollOptionItem option : poll.getPollOptions()) {
			// A zero total would divide by zero, so in that case every option shows 0%.
			result.addPollOptions(new PollOptions(this, option.getAnswer(),
					(votes == 0) ? 0 : option.getVotes() * 100 / votes));
		}
		showContent(result.getLayout());
	}

	private ArrayAdapter<HostItem> getAdapter() {
		return new ArrayAdapter<HostItem>(this, R.layout.host_item, items) {

			private LayoutInflater mInflater = LayoutInflater.from(HostSubMenu.this);

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder.HostListItem holder;
				// Rows are recycled; a new row view stores its image and title views in the holder
				// so later calls skip findViewById.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.host_item, null);
					holder = new ViewHolder.HostListItem();
					holder.setImage((ImageView) convertView.findViewById(R.id.host_item_image));
					holder.setHostLabel((TextView) convertView.findViewById(R.id.host_item_title));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder.HostListItem) convertView.getTag();
				}

				HostItem item = items.get(position);
				// The image is set on every call, since a recycled row may still show another
				// item's image.
				if (item instanceof DealItem) {
					holder.getImage().setImageResource(R.drawable.deal);
				} else if (FileUtils.isPollVoted(HostSubMenu.this, item.getId())) {
					holder.getImage().setImageResource(R.drawable.poll_voted);
				} else {
					holder.getImage().setImageResource(R.drawable.poll_unvoted);
				}
				holder.getHostLabel().setText(item.getHostItemName());
				return convertView;
			}
		};
	}
}
