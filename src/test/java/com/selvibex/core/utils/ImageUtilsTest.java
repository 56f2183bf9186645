/*
 * Checks the picture cache that ImageUtils keeps in static fields. The cache, the request order
 * and overallSize are reset before each test, so sizes are counted from zero. The one test loads
 * the same URL into two ImageViews and expects the picture's bytes to be counted once.
 */
package com.selvibex.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.selvibex.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The picture cache that the tweet rows share.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
		// These fields are static and outlive a single test in the same JVM, so they are cleared
		// here rather than by TestApp.
		ImageUtils.cache.clear();
		ImageUtils.imageCacheRequestedOrder.clear();
		ImageUtils.overallSize = 0;
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void onePictureInTwoRowsIsCountedOnce() {
		// The port comes from the "standin.port" system property, so that property must be set
		// when the tests run.
		String url = "http://localhost:" + System.getProperty("standin.port") + "/twitter/images/ann.png";
		ImageView first = new ImageView(TestApp.app()), second = new ImageView(TestApp.app());
		ImageUtils.updateImage(url, 100, 100, first);
		ImageUtils.updateImage(url, 100, 100, second);
		assertTrue(TestApp.waitFor(() -> shown(first) && shown(second)));
		// 48 * 48 * 4 = 9216 bytes, one 48 by 48 bitmap at four bytes a pixel, counted once even
		// though two views show it and 100 by 100 was requested.
		assertEquals(48 * 48 * 4, ImageUtils.overallSize);
	}

	private static boolean shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}
}
