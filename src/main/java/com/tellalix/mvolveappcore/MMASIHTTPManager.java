package com.tellalix.mvolveappcore;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * One shared AsyncHttpClient for every request. A handler built on a thread without a Looper
 * gets its callbacks on the request's worker thread.
 */
public class MMASIHTTPManager {

	private static AsyncHttpClient _client = null;

	private static synchronized AsyncHttpClient getClient() {
		if (_client == null)
			_client = new AsyncHttpClient();
		return _client;
	}

	public static void get(String url, AsyncHttpResponseHandler handler) {
		getClient().get(url, handler);
	}

	/**
	 * The context groups the request so that it can be cancelled with the others of that context.
	 */
	public static void get(Context context, String url, AsyncHttpResponseHandler handler) {
		getClient().get(context, url, handler);
	}

	/**
	 * The platform's default agent; outside Android, the agent Java's own HTTP stack sends.
	 */
	public static String getSystemUserAgent() {
		return System.getProperty("http.agent", "Java/" + System.getProperty("java.version"));
	}
}
