/*
 * A singleton forwarding each call to one BlockedUserDBAccessor built from the Context given to
 * init. instance() returns null until init runs. Each init builds a new keeper that replaces the
 * earlier one. Storage failures come back as BlockedUsersException.
 */
package com.selvibex.core.blockedusers;

import android.content.Context;

import java.util.List;

/**
 * The app's one access point to the locally blocked Twitter users. init must run before instance
 * is used.
 */
public class BlockedUserKeeper {
	private static BlockedUserKeeper instance;

	private BlockedUserDBAccessor accessor;

	private BlockedUserKeeper(Context context) {
		accessor = new BlockedUserDBAccessor(context);
	}

	public static synchronized void init(Context context) {
		instance = new BlockedUserKeeper(context);
	}

	/**
	 * Not synchronized and creates nothing; it only returns what init stored.
	 */
	public static BlockedUserKeeper instance() {
		return instance;
	}

	public List<String> getBlockedUser() throws BlockedUsersException {
		return accessor.getBlockedUsers();
	}

	public void addToBlockedUsers(String userName) throws BlockedUsersException {
		accessor.addToBlockedUsers(userName);
	}

	public void removeFromBlockedUsers(String userName) throws BlockedUsersException {
		accessor.removeFromBlockedUsers(userName);
	}

	public void removeAllBlockedUsers() throws BlockedUsersException {
		accessor.removeAllBlockedUsers();
	}
}
