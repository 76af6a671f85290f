/*
 * Hashes a string with MD5 and returns it as 32 hexadecimal characters, in lower or upper case.
 */
package com.tellalix.mvolveappcore;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MMEncoding {

	private static String md5(String string) {
		String hashtext = null;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (md != null) {
			try {
				md.update(string.getBytes("ISO-8859-1"));
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte[] digest = md.digest();
			// Signum 1 reads the digest as a positive number. toString(16) then drops leading zero
			// digits, so a digest whose first byte is 0x0a gives 31 characters, and the loop below
			// adds one '0'.
			BigInteger bigInt = new BigInteger(1, digest);

			hashtext = bigInt.toString(16);
			// Zero pad to the full 32 hex chars
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
		}
		return hashtext;

	}

	public static String lowerMD5(String string) {
		return md5(string).toLowerCase(Locale.getDefault());

	}

	public static String upperMD5(String string) {
		return md5(string).toUpperCase(Locale.getDefault());
	}
}
