package com.selvibex.core.polls;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvibex.core.R;
import com.selvibex.core.utils.ViewUtils;

/**
 * One row of a poll result, built from poll_result_item: the answer and its share of the votes.
 */
public class PollOptions {

	private View view;

	/**
	 * The percent is shown as given, e.g. 25 shows "25%".
	 */
	public PollOptions(Context context, String answer, int percent) {
		view = ViewUtils.loadLayout(context, R.layout.poll_result_item);
		((TextView) view.findViewById(R.id.poll_answer)).setText(answer);
		((TextView) view.findViewById(R.id.poll_percent)).setText(percent + "%");
	}

	public View getView() {
		return view;
	}
}
