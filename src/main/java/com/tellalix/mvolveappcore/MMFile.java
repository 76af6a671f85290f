package com.tellalix.mvolveappcore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MMFile {

	/**
	 * Sum of the file sizes under path, subdirectories included. A missing directory counts 0.
	 */
	public static long directorySize(String path) {
		long size = 0;
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File ff : files) {
				size += ff.isDirectory() ? directorySize(ff.getPath()) : ff.length();
			}
		}
		return size;
	}

	public static String asString(InputStream is) throws IOException {
		return MMString.streamToString(is);
	}
}
