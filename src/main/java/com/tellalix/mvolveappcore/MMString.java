package com.tellalix.mvolveappcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class MMString {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The separator is taken literally, not as a regex. Trailing empty parts are dropped, as
	 * String.split does.
	 */
	public static String[] split(String s, String separator) {
		return s.split(Pattern.quote(separator));
	}

	/**
	 * Escapes text for a single-quoted JavaScript literal; null gives "".
	 */
	public static String jsString(String s) {
		if (s == null)
			return "";
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Reads the stream to its end as UTF-8. The stream is left open.
	 */
	public static String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
		return os.toString("UTF-8");
	}

	public static int compareToIgnoreCase(String s1, String s2) {
		return s1.compareToIgnoreCase(s2);
	}
}
