/*
 * Converts between maps and a text form of key=value pairs, one per line.
 */
package com.briravex.utilities;

import java.util.HashMap;

public class HashMapUtilities {
	private static final String VALUES_SEPARATOR = "=";
	private static final String PAIRS_SEPARATOR = "\n";
	
	public static HashMap<String,String> toStringHash(String string) {
		HashMap<String,String> hash = new HashMap<String,String>();
		if (string != null && string.length() > 0) {
			String pairs[] = string.split(PAIRS_SEPARATOR);
			for(String pair : pairs) {
				// The limit of 2 splits only at the first '=', e.g. "a=b=c" gives key "a" and
				// value "b=c".
				String[] values = pair.split(VALUES_SEPARATOR,2);
				// Lines with an empty key are skipped; a line with no '=' maps its key to "".
				if (values[0].length() > 0) hash.put(values[0], (values.length == 1 ? "" : values[1]));
			}
		}
		return hash;
	}
	
	public static HashMap<String,Boolean> toBooleanHash(String string) {
		HashMap<String,Boolean> hash = new HashMap<String,Boolean>();
		if (string != null && string.length() > 0) {
			String pairs[] = string.split(PAIRS_SEPARATOR);
			for(String pair : pairs) {
				String[] values = pair.split(VALUES_SEPARATOR,2);
				// Boolean.parseBoolean gives true only for "true" in any case; every other value,
				// or a missing one, gives false.
				if (values[0].length() > 0) hash.put(values[0], (values.length == 1 ? false : Boolean.parseBoolean(values[1])));
			}
		}
		return hash;
	}
    
    public static String toString(HashMap<String,?> hash) {
    	String result = "";
    	String separator = "";
    	if (hash != null) {
			for(String key : hash.keySet()) {
				// Pairs follow HashMap iteration order. A key containing '=' or a value containing
				// a newline does not parse back to the same map.
				result += String.format("%s%s%s%s",separator,key,VALUES_SEPARATOR,hash.get(key).toString());
				separator = PAIRS_SEPARATOR;
			}
    	}
		return result;
    }
}
