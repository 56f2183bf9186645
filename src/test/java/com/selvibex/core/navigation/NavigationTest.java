/*
 * Checks the bottom navigation bar under Robolectric. Each screen test reaches the tweets screen
 * by launching SetupView and following the activity it starts, then opens the bar with a menu key
 * press. Small helpers find the bar, the n-th tab in its tab container, and whether a tab is
 * selected. The last test builds a NavigationBar from hand-made Tabs to check that setActiveTab
 * selects a tab only when the given string exactly matches one of the tab's keys.
 */
package com.selvibex.core.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selvibex.TestApp;
import com.selvibex.core.R;
import com.selvibex.core.views.MainView;
import com.selvibex.core.views.NewsView;
import com.selvibex.core.views.TwitterView;
import com.selvibex.core.views.host.HostView;
import com.selvibex.majik.views.FacebookFriendsView;
import com.selvibex.majik.views.SetupView;
import com.selvibex.majik.views.settings.SettingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The navigation bar (job 19): the menu key shows and hides it, the screen's tab is selected and
 * each tab opens its screen; and the rules by which tabs are selected.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/**
	 * Sends a full key press, down then up, through the decor view so that the activity's own key
	 * handling runs. It returns the bar container, which the caller then checks for visibility and
	 * animation.
	 */
	private static ViewGroup pressMenu(Activity screen) {
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		return screen.findViewById(R.id.bottom_navig_conrol_container);
	}

	/**
	 * Tabs are the children of the tab container in the order they were added, so index 1 is the
	 * second tab.
	 */
	private static View tab(ViewGroup bar, int index) {
		return ((ViewGroup) bar.findViewById(R.id.navigation_tab_container)).getChildAt(index);
	}

	/**
	 * Selection is read from the tab's image view, not from the tab view itself.
	 */
	private static boolean selected(View tab) {
		return tab.findViewById(R.id.navigation_image_view).isSelected();
	}

	@Test
	public void menuKeyTogglesBarWithScreenTabSelected() throws Exception {
		Activity tweets = TestApp.follow(TestApp.launch(SetupView.class));
		assertEquals(TwitterView.class, tweets.getClass());
		ViewGroup bar = pressMenu(tweets);
		// The bar becomes visible at once and has an animation attached, and TestApp.idle lets
		// that pending work finish before selection is read.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(bar.getAnimation() != null);
		TestApp.idle();
		// Of the five tabs, only index 1 is expected to be selected while the tweets screen is
		// showing.
		for (int i = 0; i < 5; i++) {
			assertEquals("tab " + i, i == 1, selected(tab(bar, i)));
		}

		pressMenu(tweets);
		// The second press starts the hide animation while the bar is still VISIBLE. It only turns
		// GONE later, so waitFor polls for it.
		assertTrue(bar.getAnimation() != null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(TestApp.waitFor(() -> bar.getVisibility() == View.GONE));
	}

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		Activity tweets = TestApp.follow(TestApp.launch(SetupView.class));
		ViewGroup bar = pressMenu(tweets);
		// Listed in tab order, so screens[i] is the activity that tab i must start.
		Class<?>[] screens = { FacebookFriendsView.class, MainView.class, NewsView.class, HostView.class, SettingsView.class };
		for (int i = 0; i < screens.length; i++) {
			tab(bar, i).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only the activity its own click started.
			assertEquals(screens[i].getName(), shadowOf(tweets).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void tabsSelectedByExactKeysOnly() {
		NavigationBar bar = new NavigationBar(TestApp.app());
		// The news tab also lists "a.Story", so both "a.Story" and "a.News" select it; the tab
		// with null keys is never selected.
		Tab news = new Tab(TestApp.app(), R.drawable.tab_news_src, new String[] { "a.News", "a.Story" }, null);
		Tab story = new Tab(TestApp.app(), R.drawable.tab_news_src, new String[] { "a.Story" }, null);
		Tab none = new Tab(TestApp.app(), R.drawable.tab_host_src, null, null);
		for (Tab tab : new Tab[] { news, story, none }) {
			bar.addTab(tab);
		}
		bar.setActiveTab("a.Story");
		assertEquals("true true false", selection(news, story, none));
		bar.setActiveTab("a.News");
		assertEquals("true false false", selection(news, story, none));
		// A change of letter case, a bare prefix, a trailing space and null each leave every tab
		// unselected.
		for (String key : new String[] { "a.news", "a", "a.News ", null }) {
			bar.setActiveTab(key);
			assertEquals(key, "false false false", selection(news, story, none));
		}
	}

	/**
	 * Joins the selection flags with single spaces, so three tabs with only the first selected
	 * give "true false false".
	 */
	private static String selection(Tab... tabs) {
		StringBuilder out = new StringBuilder();
		for (Tab tab : tabs) {
			out.append(out.length() > 0 ? " " : "").append(selected(tab.getView()));
		}
		return out.toString();
	}
}
