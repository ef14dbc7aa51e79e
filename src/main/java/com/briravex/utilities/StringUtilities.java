package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringUtilities {
	/**
	 * The separator goes between items only: [a, b, c] with "," gives "a,b,c".
	 */
	public static String join(Collection<String> values, String separator) {
		return join(new ArrayList<String>(values), separator, separator);
	}

	/**
	 * The last separator goes before the last item, the middle one between the others: [a, b, c]
	 * with ", " and " and " gives "a, b and c". An empty list gives "".
	 */
	public static String join(List<String> values, String middle_separator, String last_separator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0, count = values.size(); i < count; i++) {
			if (i > 0) result.append((i == count - 1) ? last_separator : middle_separator);
			result.append(values.get(i));
		}
		return result.toString();
	}
}
