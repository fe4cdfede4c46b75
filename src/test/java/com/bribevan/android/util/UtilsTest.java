/*
 * Checks Utils.calculateAge around a birthday and how Utils.createStringFromCollection joins
 * values.
 */
package com.bribevan.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

public class UtilsTest {

	private static Calendar yearsAgo(int years) {
		// Today's date and time, moved back the given number of years.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, -years);
		return date;
	}

	@Test
	public void aBirthdayTodayCounts() {
		assertEquals(30, Utils.calculateAge(yearsAgo(30).getTime()));
	}

	@Test
	public void aBirthdayTomorrowDoesNotCountYet() {
		Calendar birth = yearsAgo(30);
		// The birthday falls tomorrow, so only 29 full years have passed.
		birth.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(29, Utils.calculateAge(birth.getTime()));
	}

	@Test
	public void valuesAreJoinedWithCommasOnly() {
		assertEquals("ASIAN,WHITE", Utils.createStringFromCollection(Arrays.asList("ASIAN", "WHITE")));
		assertEquals("RED", Utils.createStringFromCollection(Collections.singletonList("RED")));
		// An empty collection gives an empty string.
		assertEquals("", Utils.createStringFromCollection(Collections.<String>emptyList()));
	}
}
