/*
 * Wraps an org.json JSONObject that is either parsed at once from a string or fetched over HTTP
 * through MMASIHTTPManager. When fetched, the object is set only inside the response handler,
 * which then calls the delegate's didFinish or didFail, so reads belong after one of those calls.
 * Most getters use org.json's opt methods and return defaults instead of throwing, while the path
 * lookups and getJSONObject throw JSONException.
 */
package com.tellalix.mvolveappcore;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMJSONDocument {
	private JSONObject mObject;
	private MMJSONDocumentDelegate mDelegate = null;

	public MMJSONDocument(String document) throws JSONException {
		mObject = new JSONObject(document);
	}

	/**
	 * Returns before the request completes, and mObject stays null until a callback assigns it.
	 */
	public MMJSONDocument(String path, final MMJSONDocumentDelegate delegate) {
		mDelegate = delegate;
		MMASIHTTPManager.get(path, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				mObject = response;

				if (mDelegate != null)
					mDelegate.didFinish(MMJSONDocument.this);

			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				mObject = response;

				if (mDelegate != null)
					mDelegate.didFail(MMJSONDocument.this, e);
			}

			// A failure without a JSON body (no network, a server down) leaves an empty document.
			@Override
			public void onFailure(Throwable e, String response) {
				onFailure(e, new JSONObject());
			}

		});
	}

	public void remove(String key) {
		mObject.remove(key);
	}

	public boolean put(String key, Object object) {
		try {
			mObject.put(key, object);
			return true;
		}
		catch (JSONException e) {

		}
		return false;
	}

	public int length() {
		return mObject.length();
	}

	public Iterator<?> keys() {
		return mObject.keys();
	}

	public boolean isNull(String key) {
		return mObject.isNull(key);
	}

	public boolean has(String key) {
		return mObject.has(key);
	}

	/**
	 * Copies the nested object by serializing and reparsing it, so edits to the result don't reach
	 * this document. A missing or non-object value makes optJSONObject return null, and the
	 * exception that follows yields null.
	 */
	public MMJSONDocument getJSONDocument(String key) {
		MMJSONDocument ret = null;
		try {
			ret = new MMJSONDocument(mObject.optJSONObject(key).toString());
		}
		catch (Exception e) {
		}
		return ret;
	}

	public JSONArray getJSONArray(String key) {
		JSONArray jsonArray = null;
		try {
			jsonArray = mObject.getJSONArray(key);
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return jsonArray;
	}

	public ArrayList<Object> getJSONDocumentArray(String key) {
		ArrayList<Object> ret = new ArrayList<Object>();

		// A missing or non-array value gives an empty list.
		JSONArray tmpArray = mObject.optJSONArray(key);
		for (int i = 0; tmpArray != null && i < tmpArray.length(); i++) {
			// Each element goes through optInt, so the list holds Integers and a non-numeric
			// element becomes 0.
			ret.add(tmpArray.optInt(i));
		}
		return ret;
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		return mObject.getJSONObject(key);
	}

	/**
	 * The key is split on '/'. For "a/b/c" it descends into object a, then b, and returns the
	 * value c, throwing JSONException when any step is missing or is not an object.
	 * getElementForKeyPath does the same.
	 */
	public Object getObjectByPath(String key) throws JSONException {
		String[] paths = key.split("/");

		JSONObject obj = mObject;
		for (int i = 0; i < paths.length - 1; i++) {

			obj = obj.getJSONObject(paths[i]);
		}
		return obj.get(paths[paths.length - 1]);
	}

	public void accumulate(String key, Object value) throws JSONException {
		mObject.accumulate(key, value);
	}

	public Object get(String key) {
		return mObject.opt(key);
	}

	/**
	 * The opt getters here return org.json defaults for a missing key: false, NaN, 0, 0 and an
	 * empty string.
	 */
	public boolean getBoolean(String key) {
		return mObject.optBoolean(key);
	}

	public double getDouble(String key) {
		return mObject.optDouble(key);
	}

	public int getInt(String key) {
		return mObject.optInt(key);
	}

	public long getLong(String key) {
		return mObject.optLong(key);
	}

	public String getString(String key) {
		return mObject.optString(key);
	}

	public Object getElementForKeyPath(String key) throws JSONException {
		String[] paths = key.split("/");

		JSONObject obj = mObject;
		for (int i = 0; i < paths.length - 1; i++) {

			obj = obj.getJSONObject(paths[i]);
		}
		return obj.get(paths[paths.length - 1]);
	}

	public static MMJSONDocument createMMJSONDocument(String path, MMJSONDocumentDelegate delegate) {
		return new MMJSONDocument(path, delegate);
	}

	@Override
	public String toString() {

		return mObject.toString();
	}

	public interface MMJSONDocumentDelegate {

		void didFail(MMJSONDocument jsonDocument, Throwable e);

		void didFinish(MMJSONDocument jsonDocument);

	}
}
