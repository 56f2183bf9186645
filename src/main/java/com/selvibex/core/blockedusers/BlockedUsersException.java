package com.selvibex.core.blockedusers;

/**
 * A failure of the blocked users storage.
 */
public class BlockedUsersException extends Exception {
	public BlockedUsersException(String message) {
		super(message);
	}
}
