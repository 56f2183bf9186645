package com.selvibex.core.entities;

import java.util.Date;

/**
 * A Facebook friend with the last time the server saw them online, null when unknown.
 */
public class FriendItem {
	private String name;
	private Date onlineTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getOnlineTime() {
		return onlineTime;
	}

	public void setOnlineTime(Date onlineTime) {
		this.onlineTime = onlineTime;
	}
}
