/*
 * Checks StringUtilities.join: items are joined with the separator, except that a last separator,
 * when given, goes before the final item only.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The separators that day lists and durations are joined with. */
public class StringUtilitiesTest {
	@Test
	public void theLastSeparatorGoesBeforeTheLastItemOnly() {
		// Three items get one plain separator and then the last one; two items get only the last;
		// one item gets none; with no last separator the plain one is used throughout.
		assertEquals("Monday, Friday and Sunday", StringUtilities.join(Arrays.asList("Monday", "Friday", "Sunday"), ", ", " and "));
		assertEquals("Monday and Friday", StringUtilities.join(Arrays.asList("Monday", "Friday"), ", ", " and "));
		assertEquals("Monday", StringUtilities.join(Collections.singletonList("Monday"), ", ", " and "));
		assertEquals("a,b", StringUtilities.join(Arrays.asList("a", "b"), ","));
	}
}
