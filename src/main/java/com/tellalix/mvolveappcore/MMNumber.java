/*
 * Formats a byte count. Below 1024 it gives "N Bytes"; above that it scales by a power of 1024, so
 * 1536 gives "1.50 Ko".
 */
package com.tellalix.mvolveappcore;

public class MMNumber {
	public static String fileSizeAsString(long size, boolean detail) {
		String text;
		if (size < 1024) {
			text = size + " Bytes";
		}
		else {
			int exp = (int) (Math.log(size) / Math.log(1024));
			text = String.format("%.02f %s", size / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1) + "o");
			text += (detail) ? String.format("(%d bytes)", size) : ("");
		}
		return text;
	}
}
