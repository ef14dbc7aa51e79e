package com.briravex.utilities;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
	/**
	 * Reads a PKCS#8 private key, PEM ("-----BEGIN PRIVATE KEY-----") or DER, and closes the
	 * stream. A file that holds no key throws.
	 */
	public static PrivateKey readPrivateKeyFromFile(InputStream input) throws IOException, GeneralSecurityException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int read; (read = input.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
		} finally { input.close(); }
		byte[] key = bytes.toByteArray();
		String text = new String(key, StandardCharsets.US_ASCII);
		if (text.contains("-----BEGIN")) key = Base64.decode(text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
	}

	/**
	 * Decrypts a Base64 text encrypted with the matching public key (PKCS#1 padding).
	 */
	public static String rsaDecrypt(PrivateKey key, String encrypted) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}
}
