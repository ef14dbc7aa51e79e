/*
 * Converts between delimited strings and lists of strings, longs or integers, and copies or merges
 * lists. Splitting overloads without a separator use a newline, and joining overloads do the same,
 * so a list joined with getString splits back with getStrings.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.List;

public class ListUtilities {
	private static final String VALUES_SEPARATOR = "\n";
	
	/**
	 * The given list is appended to and returned; null makes a new list. The separator is a
	 * regular expression, and String.split drops trailing empty pieces, so "a\nb\n" gives [a, b].
	 * A null or empty string adds nothing.
	 */
	public static List<String> getStrings (List<String> values, final String string, final String separator) {
		if (values == null) values = new ArrayList<String> ();
		if ((string != null) && (string.length() > 0)) for (String value : string.split(separator)) values.add(value);
		return values;
	}
	
	public static List<String> getStrings (List<String> values, final String string) {
		return getStrings (values, string, VALUES_SEPARATOR);
	}
	
	public static List<String> getStrings (final String string, final String separator) {
		return getStrings (null, string, separator);
	}
	
	public static List<String> getStrings (final String string) {
		return getStrings (null, string, VALUES_SEPARATOR);
	}

	/**
	 * The separator goes only between items: [1, 2, 3] with ", " gives "1, 2, 3". A null or empty
	 * list gives "".
	 */
	public static String getString (final List<?> values, final String separator) {
		String result = "";
		if ((values != null) && (!values.isEmpty())) {
			String stringseparator = "";
			for (int j = 0, i = values.size(); j < i; j++) {
				result += String.format("%s%s", stringseparator, values.get(j).toString());
				stringseparator = separator;
			}
		}
		return result;
	}
	
	public static String getString (final List<?> values) {
		return getString (values, VALUES_SEPARATOR);
	}
	
	public static String getString (final String[] values, final String separator) {
		String result = "";
		if ((values != null) && (values.length > 0)) {
			String stringseparator = "";
			for (int j = 0, i = values.length; j < i; j++) {
				// Formatting with %s turns a null array element into "null".
				result += String.format("%s%s", stringseparator, values[j]);
				stringseparator = separator;
			}
		}
		return result;
	}
	
	public static String getString (final String[] values) {
		return getString (values, VALUES_SEPARATOR);
	}

	public static List<Long> getLongs (List<Long> values, final String string, final String separator) {
		if (values == null) values = new ArrayList<Long> ();
		// Each piece is parsed after its whitespace is removed; a piece that is not a number
		// throws, leaving earlier pieces already appended.
		if ((string != null) && (string.length() > 0)) for (String value : string.split(separator)) values.add(NumberUtilities.parseLong(value));
		return values;
	}

	public static List<Long> getLongs (List<Long> values, final String string) {
		return getLongs (values, string, VALUES_SEPARATOR);
	}
	
	public static List<Long> getLongs (final String string, final String separator) {
		return getLongs (null, string, separator);
	}
	
	public static List<Long> getLongs (final String string) {
		return getLongs (null, string, VALUES_SEPARATOR);
	}
	
	public static List<Integer> getIntegers (List<Integer> values, final String string, final String separator) {
		if (values == null) values = new ArrayList<Integer> ();
		// Pieces outside int range wrap, since parseInt narrows a long.
		if ((string != null) && (string.length() > 0)) for (String value : string.split(separator)) values.add(NumberUtilities.parseInt(value));
		return values;
	}
	
	public static List<Integer> getIntegers (List<Integer> values, final String string) {
		return getIntegers (values, string, VALUES_SEPARATOR);
	}

	public static List<Integer> getIntegers (final String string, final String separator) {
		return getIntegers (null, string, separator);
	}
	
	public static List<Integer> getIntegers (final String string) {
		return getIntegers (null, string, VALUES_SEPARATOR);
	}

	/**
	 * Copies element references only; null stays null.
	 */
	public static <E> List<E> clone (List<E> values) {
		List<E> result = null;
		if (values != null) {
			result = new ArrayList<E> ();
			for (E value : values) result.add(value);
		}
		return result;
	}

	/**
	 * Returns null only when both lists are null. All of list1 is kept, duplicates included, and
	 * list2 items are added only if not already present: [1, 2] and [2, 3] give [1, 2, 3].
	 */
	public static <E> List<E> combine (List<E> list1, List<E> list2) {
		List<E> result = null;
		if ((list1 != null) || (list2 != null)) {
			result = (list1 == null) ? new ArrayList<E> () : new ArrayList<E> (list1);
			if (list2 != null) for (E value : list2) {
				if (!result.contains(value)) result.add(value);
			}
		}
		return result;
	}
}
