/*
 * Checks the ValidUtils field rules directly, without the TestApp harness. checkEmail and
 * checkPassword return a result whose message is null when the text passes. The empty-text helpers
 * treat the text "null", in any letter case, the same as empty or null.
 */
package com.selvibex.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The field rules that the sign-in dialog and the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidUtilsTest {
	/**
	 * Robolectric's application serves as the context the checks are given; no TestApp.start is
	 * needed here.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void emailNeedsNameAtAndDottedOrDashedDomain() {
		// The local part may contain ".", "-" and "=", and a domain made of one dashed label with
		// no dot is accepted.
		for (String good : new String[] { "ann@example.com", "ann.lee-2=x@my-host", "ann@mail.example-host.co.uk" }) {
			assertNull(good, ValidUtils.checkEmail(context, good).getMessage());
		}
		// A domain with neither dot nor dash, a space in the name, an empty name and a trailing
		// space are each rejected.
		for (String bad : new String[] { "ann@example", "ann example@example.com", "@example.com", "ann@example.com " }) {
			assertEquals(bad, "The email address is not valid", ValidUtils.checkEmail(context, bad).getMessage());
		}
		// "NULL" counts as a missing address, so the empty-field message is given rather than the
		// invalid one.
		assertEquals("Please enter your email address", ValidUtils.checkEmail(context, "NULL").getMessage());
	}

	@Test
	public void passwordHasFourToFifteenCharacters() {
		// Both length bounds are inclusive: 4 and 15 characters pass, 3 and 16 fail.
		assertTrue(ValidUtils.checkPassword(context, "abcd").isSuccess());
		assertTrue(ValidUtils.checkPassword(context, "abcdefghijklmno").isSuccess());
		assertFalse(ValidUtils.checkPassword(context, "abc").isSuccess());
		assertFalse(ValidUtils.checkPassword(context, "abcdefghijklmnop").isSuccess());
		assertEquals("Please enter your password", ValidUtils.checkPassword(context, "null").getMessage());
	}

	@Test
	public void nullTextCountsAsEmpty() {
		assertTrue(ValidUtils.isEmptyString("Null"));
		assertFalse(ValidUtils.isNotEmptyString("null"));
		// checkTextFieldsOnEmpty is true when any field is empty, and checkTextFieldsOnFilled is
		// true when any field is filled, with "null" counted as empty in both.
		assertTrue(ValidUtils.checkTextFieldsOnEmpty("ann", "null"));
		assertFalse(ValidUtils.checkTextFieldsOnEmpty("ann", "secret"));
		assertFalse(ValidUtils.checkTextFieldsOnFilled("null", "", null));
		assertTrue(ValidUtils.checkTextFieldsOnFilled("null", "ann"));
	}
}
