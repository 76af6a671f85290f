/*
 * Wraps android.util.Log so that every tag is prefixed with the calling class's simple name,
 * method and line number; each method returns Log's own result.
 */
package com.tellalix.mvolveappcore;

import android.util.Log;

public class MMLog {

	static int MMLOG_NO_DEBUG = 255;

	private static String getMMLogTag(String tag) {
		try {
			StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
			String[]nm = ste.getClassName().split("\\.");
			tag = "[" + nm[nm.length - 1] + "][" + ste.getMethodName() + "][" + ste.getLineNumber() + "]" +(MMString.isEmpty(tag) ? "" : "/" + tag);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return tag;
	}

	public static int d(String tag, String msg){
		return Log.d(getMMLogTag(tag), msg);
	}

	public static int d(String tag, String msg, Throwable tr){
		return Log.d(getMMLogTag(tag), msg, tr);
	}

	public static int e(String tag, String msg){
		return Log.e(getMMLogTag(tag), msg);
	}

	public static int e(String tag, String msg, Throwable tr){
		return Log.e(getMMLogTag(tag), msg, tr);
	}

	public static int i(String tag, String msg){
		return Log.i(getMMLogTag(tag), msg);
	}

	public static int i(String tag, String msg, Throwable tr){
		return Log.i(getMMLogTag(tag), msg, tr);
	}

	public static int v(String tag, String msg){
		return Log.v(getMMLogTag(tag), msg);
	}
	public static int v(String tag, String msg, Throwable tr){
		return Log.v(getMMLogTag(tag), msg, tr);
	}

	public static int w(String tag, String msg){
		return Log.w(getMMLogTag(tag), msg);
	}
	public static int w(String tag, String msg, Throwable tr){
		return Log.w(getMMLogTag(tag), msg, tr);
	}
	public static int wtf(String tag, String msg){
		return Log.wtf(getMMLogTag(tag), msg);
	}
	public static int wtf(String tag, String msg, Throwable tr){
		return Log.wtf(getMMLogTag(tag), msg, tr);
	}
}
