package com.briravex.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Cryptographic {
	/**
	 * The MD5 of the UTF-8 text as 32 lowercase hex digits.
	 */
	public static String getMd5(String text) throws NoSuchAlgorithmException {
		StringBuilder result = new StringBuilder();
		for (byte value : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			result.append(String.format("%02x", value));
		return result.toString();
	}
}
