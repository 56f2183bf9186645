/*
 * Holds one poll answer as the server sends it; only id, answer and votes can be read back, while
 * the poll id and the time strings are stored without getters.
 */
package com.selvibex.core.entities;

import java.io.Serializable;

/**
 * One answer of a poll with its vote count. Its time fields are kept as unparsed strings.
 */
public class PollOptionItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int pollId;
	private String answer;
	private int votes;
	private String createdAt;
	private String updatedAt;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPollId(int pollId) {
		this.pollId = pollId;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public int getVotes() {
		return votes;
	}

	/**
	 * HostSubMenu overwrites this with the count the server returns after a vote, and sums it over
	 * a poll's options to show the results.
	 */
	public void setVotes(int votes) {
		this.votes = votes;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
}
