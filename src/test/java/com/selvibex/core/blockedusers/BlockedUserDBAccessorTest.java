package com.selvibex.core.blockedusers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store of blocked Twitter users.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedUserDBAccessorTest {
	@Test
	public void addsRemovesByNameAndRemovesAll() throws Exception {
		BlockedUserDBAccessor db = new BlockedUserDBAccessor(RuntimeEnvironment.getApplication());
		assertEquals(Collections.emptyList(), db.getBlockedUsers());
		db.addToBlockedUsers("dj_max");
		db.addToBlockedUsers("tom_b");
		db.addToBlockedUsers("dj_max");
		db.addToBlockedUsers(null);
		assertEquals(Arrays.asList("dj_max", "tom_b", "dj_max"), db.getBlockedUsers());

		// Every row of the name goes; an unknown name changes nothing.
		db.removeFromBlockedUsers("dj_max");
		db.removeFromBlockedUsers("nobody");
		assertEquals(Arrays.asList("tom_b"), db.getBlockedUsers());

		// Another accessor works on the same store, and adding still works after removing all.
		new BlockedUserDBAccessor(RuntimeEnvironment.getApplication()).removeAllBlockedUsers();
		assertEquals(Collections.emptyList(), db.getBlockedUsers());
		db.addToBlockedUsers("lisa_k");
		assertEquals(Arrays.asList("lisa_k"), db.getBlockedUsers());
	}
}
