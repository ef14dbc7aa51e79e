/*
 * Parses, joins, bounds and searches numbers. Parsing without a radix removes all whitespace
 * first; the int parsers go through the long parsers and narrow the result.
 */
package com.briravex.utilities;

import java.util.List;

public class NumberUtilities {

	/**
	 * After the second-to-last item the separator switches to lastSeparator: [1, 2, 3] with ", "
	 * and " and " gives "1, 2 and 3". An empty list gives "".
	 */
	public static String join (List<Integer> values, String separator, final String lastSeparator) {
		String result = "";
		String actualSeparator = "";
		for (int i = 0; i < values.size(); i++) {
			result += actualSeparator + String.valueOf(values.get(i));
			actualSeparator = i == values.size() - 2 ? lastSeparator : separator;
		}
		return result;
	}

	public static String join (List<Integer> values, String separator) {
		return join (values, separator, separator);
	}
	
	/**
	 * Any exception counts as not numeric, including null input; embedded spaces are ignored, so
	 * "1 2" counts as numeric.
	 */
	public static boolean isNumeric (final String number) {
		boolean result = false;
		try { 
			parseLong (number);
			result = true;
		}catch (Exception e) { // Do nothing
		} 
		return result;
	}

	public static long parseLong (final String number) {
		return Long.parseLong(number.replaceAll("[\\s\\t]", ""));
	}

	public static long parseLong (final String number, final int radix) {
		return Long.parseLong(number,radix);
	}

	public static int parseInt (final String number) {
		// The cast keeps the low 32 bits, so values outside int range wrap.
		return (int) parseLong (number);
	}

	public static int parseInt (final String number, final int radix) {
		return (int) parseLong(number, radix);
	}

	public static float parseFloat (final String number) {
		return Float.parseFloat(number);
	}
	
	/**
	 * Reads "[N days, ]H:M:S" into milliseconds, weighting fields from the right by 1000, 60000
	 * and 3600000. "1 days, 02:03:04" gives 86400000 + 7200000 + 180000 + 4000 = 93784000.
	 */
	public static long parseTime (final String time) {
		String days = " days, ";
		long result = 0, multiplier = 1000;
		String[] values = time.split(":");
		int index = values[0].indexOf(days);
		if (index != -1) {
			result += parseInt(values[0].substring(0, index)) * (24 * 60 * 60 * 1000L);
			values[0] = values[0].substring(index + days.length());
		}
		for (int i = values.length - 1; i >= 0; i--) {
			result += parseInt(values[i]) * multiplier;
			multiplier *= 60;
		}
		return result;
	}
	
	public static float ranged (float value, float min, float max) {
		if (value < min) return min; else if (value > max) return max; else return value;
	}
	
	/**
	 * def is returned only for a null or empty list.
	 */
	public static int max (List<Integer> values, int def) {
		int result = def;
		if ((values != null) && (!values.isEmpty())) {
			result = values.get(0);
			for (int i = 1; i < values.size(); i++) result = Math.max(result, values.get(i));
		}
		return result;
	}
	
	public static long max (List<Long> values, long def) {
		long result = def;
		if ((values != null) && (!values.isEmpty())) {
			result = values.get(0);
			for (int i = 1; i < values.size(); i++) result = Math.max(result, values.get(i));
		}
		return result;
	}
	
	public static int min (List<Integer> values, int def) {
		int result = def;
		if ((values != null) && (!values.isEmpty())) {
			result = values.get(0);
			for (int i = 1; i < values.size(); i++) result = Math.min(result, values.get(i));
		}
		return result;
	}
	
	public static long min (List<Long> values, long def) {
		long result = def;
		if ((values != null) && (!values.isEmpty())) {
			result = values.get(0);
			for (int i = 1; i < values.size(); i++) result = Math.min(result, values.get(i));
		}
		return result;
	}
	
	public static long distance (final long a, final long b) {
		return a > b ? a - b : b - a;
	}
	
	public static int indexOf (int[] values, int value) {
		for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
		return -1;
	}
	
	/**
	 * The strict comparison keeps the earlier index on ties: {10, 20} with 15 gives 0. The array
	 * needs at least one element.
	 */
	public static int indexOfNearby (int[] values, int value) {
		int nearby = values[0];
		int nearbyIndex = 0;
		for (int i = 1; i < values.length; i++) {
			if (Math.abs(value - nearby) > Math.abs(value - values[i])) {
				nearby = values[i];
				nearbyIndex = i;
			}
		}
		return nearbyIndex;
	}
	
	/**
	 * Only the first match is replaced, in place, and the same array is returned.
	 */
	public static int[] replace (int[] intArray, int oldValue, int newValue) {
		for (int i = 0; i < intArray.length; i++) {
			if (intArray[i] == oldValue) {
				intArray[i] = newValue;
				break;
			}
		}
		return intArray;
	}
}
