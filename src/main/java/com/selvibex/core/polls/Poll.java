/*
 * Builds a poll result view from an inflated layout. The constructor loads the layout and fills in
 * the question, and for large polls the vote count. addPollOptions then appends option rows to the
 * inner container, and getLayout hands back the root view.
 */
package com.selvibex.core.polls;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvibex.core.R;
import com.selvibex.core.utils.ViewUtils;

public class Poll {

	private Context context;

    private String question;
    private int numberOfVotes;

    private ViewGroup pollRootLayout;
	private ViewGroup pollContainer;

	public Poll(Context context, String question, int numberOfVotes) {
		this.context = context;
		this.question = question;
		this.numberOfVotes = numberOfVotes;

		initPollsContainerLayout();
	}
	
	/**
	 * Each option row spans the container's width at a fixed height of 60, and LayoutParams sizes
	 * are in pixels.
	 */
	public void addPollOptions(PollOptions pollOptions) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60);
        pollContainer.addView(pollOptions.getView(), lp);
	}
	
	public ViewGroup getLayout() {
        return pollRootLayout;
	}
	
	private void initPollsContainerLayout() {
		pollRootLayout = (ViewGroup) ViewUtils.loadLayout(context, R.layout.polls_result_layout);
		pollContainer = (ViewGroup) pollRootLayout.findViewById(R.id.poll_result_container);
				
		TextView questionView = (TextView) pollRootLayout.findViewById(R.id.poll_question);
		questionView.setText(question);
		
		// The vote line is set only above 50 votes: 120 gives "Poll results from 120 votes", while
		// 50 leaves the layout's own text.
		if (numberOfVotes > 50) {
			TextView votesView = (TextView) pollRootLayout.findViewById(R.id.poll_number_of_votes);
			votesView.setText(String.format("Poll results from %s votes", numberOfVotes));
		}
	}
}
