package com.selvibex.core;

import com.selvibex.core.entities.DealItem;
import com.selvibex.core.entities.HostItem;
import com.selvibex.core.entities.PollItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The deals and polls that the recurring call has brought so far, for the host screens.
 */
public class HostModel {
	private static HostModel instance;

	private List<DealItem> deals = new ArrayList<DealItem>();
	private List<PollItem> polls = new ArrayList<PollItem>();

	private HostModel() {}

	public static synchronized HostModel instance() {
		if (instance == null) {
			instance = new HostModel();
		}
		return instance;
	}

	public List<DealItem> getDeals() {
		return deals;
	}

	public List<PollItem> getPolls() {
		return polls;
	}

	public void addDeals(List<DealItem> newDeals) {
		deals.addAll(newDeals);
	}

	/**
	 * A poll that is already here is replaced by its newer copy.
	 */
	public void addPolls(List<PollItem> newPolls) {
		polls.removeAll(newPolls);
		polls.addAll(newPolls);
	}

	public int getHighestDealId() {
		return getHighestId(deals);
	}

	public int getHighestPollId() {
		return getHighestId(polls);
	}

	public void clear() {
		deals.clear();
		polls.clear();
	}

	private static int getHighestId(List<? extends HostItem> items) {
		int highestId = 0;
		for (HostItem item : items) {
			highestId = Math.max(highestId, item.getId());
		}
		return highestId;
	}
}
