/*
 * Checks PollsStorage both through the running app and by calling it directly. The first test
 * signs in through the setup screens and waits for polls from the server. The others fill the
 * stack by hand, call the private parser on a poll list with missing fields, or replace the HTTP
 * layer so that the first request returns such a list.
 */
package com.selvibex.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.entities.UserItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.HttpUtils;
import com.selvibex.core.entities.PollItem;
import com.selvibex.core.utils.operations.UserEditOperation;
import com.selvibex.core.views.TwitterView;
import com.selvibex.core.views.host.HostViewTest;
import com.selvibex.majik.views.SetupView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PollsStorage: the polls of a signed-in user, handed out one by one, last first.
 */
@RunWith(RobolectricTestRunner.class)
public class PollsStorageTest {
	private PollsStorage storage;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		storage = PollsStorage.instance();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void loadsThePollsOfASignedInUserOnly() throws Exception {
		Activity tweets = TestApp.follow(TestApp.launch(SetupView.class));
		// Before anyone signs in, the storage has nothing to hand out.
		assertNull(storage.getNextDisplayedPoll());
		new UserEditOperation(tweets).perform();
		HostViewTest.signIn();
		TestApp.launch(TwitterView.class);
		PollItem[] next = new PollItem[1];
		// The poll is kept inside the condition because each call hands out the next poll, so
		// calling again just to read it would skip one.
		assertTrue(TestApp.waitFor(() -> (next[0] = storage.getNextDisplayedPoll()) != null));
		assertEquals("Should we play more jazz?", next[0].getQuestion());
		assertEquals(1, storage.getNextDisplayedPoll().getId());
		// Once all are out, they are handed out again.
		assertEquals(2, storage.getNextDisplayedPoll().getId());
	}

	@Test
	public void stackHoldsOneEntryPerIdLastFirst() {
		// newer reuses id 1, which first already has.
		PollItem first = poll(1), second = poll(2), newer = poll(1), after = poll(3);
		storage.fillPollStack(Arrays.asList(first, second));
		storage.fillPollStack(Arrays.asList(newer, null, after));
		// The test expects the newer object for id 1 first, then second, then nothing. Neither the
		// null element nor poll 3 is handed out.
		assertSame(newer, storage.getNextDisplayedPoll());
		assertSame(second, storage.getNextDisplayedPoll());
		assertNull(storage.getNextDisplayedPoll());
	}

	@Test
	public void malformedAnswerGivesNull() throws Exception {
		// getPolls is private, so the test reaches it by reflection after initRoot has set the
		// answer text it parses.
		Method getPolls = PollsStorage.class.getDeclaredMethod("getPolls");
		getPolls.setAccessible(true);
		// The poll has only an id and a question, and getPolls is expected to return null for it
		// rather than a partial list.
		storage.initRoot("[{\"poll\":{\"id\":1,\"question\":\"Q?\"}}]");
		assertNull(getPolls.invoke(storage));
	}

	@Test
	public void malformedFirstAnswerLeavesNoPolls() {
		// The replaced HTTP layer answers at once, on the calling thread, with a list whose poll
		// has only an id. A signed-in user is stored next because polls load only for a signed-in
		// user.
		AppHttpUtils.setHttp(new HttpUtils() {
			@Override
			public void executeGetRequestAsync(String url, String[] names, String[] values, AsyncCallback<?> callback) {
				callback.onResult("[{\"poll\":{\"id\":1}}]");
			}
		});
		UserItem user = new UserItem();
		user.setUserCredentials("creds");
		AppManager.instance().user().storeUserData(user);
		storage.init(TestApp.app());
		assertNull(storage.getNextDisplayedPoll());
	}

	private static PollItem poll(int id) {
		PollItem poll = new PollItem();
		poll.setId(id);
		return poll;
	}
}
