/*
 * Tracks network reachability in static state. The first use of the class runs the static block,
 * which computes the status and registers a connectivity receiver on the application context, so
 * MMApplication's context must already exist by then. On each connectivity broadcast the status is
 * recomputed and the available network types are gathered. MMApplication is notified first, then
 * each registered observer in order.
 */
package com.tellalix.mvolveappcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MMReachability {

	public interface MMReachabilityObserver {
		public	void reachabilityDidChange(int status,ArrayList<Integer> net);
	}

	public static int NONE = 0;
	public static int WIFI = 1;
	public static int WWAN = 2;

	private static ArrayList<MMReachabilityObserver> _observers = null;
	private static BroadcastReceiver _receiver = null;
	private static int _status = NONE;

	public static MMReachability newInstance() {
		return null;
	}

	static {
		updateStatus();
		_observers = new ArrayList<MMReachability.MMReachabilityObserver>();

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				MMReachability.updateStatus();
				int status = MMReachability.getStatus();
				ArrayList<Integer> networks = MMReachability.getAvailableNetworks(MMApplication.getMMApplicationContext());
				MMApplication.applicationReachabilityDidChange(status, networks);
				// Observers must not add or remove observers from inside reachabilityDidChange,
				// because this loop iterates over the live list.
				for (MMReachability.MMReachabilityObserver oo : MMReachability._observers)
					oo.reachabilityDidChange(status, networks);
			}
		};
		MMApplication.getMMApplicationContext().registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}

	/**
	 * Only a connected active network counts. Wi-Fi gives WIFI and mobile gives WWAN. Any other
	 * type, or no active network, gives NONE, which isInternetReachable reports as unreachable.
	 */
	private static void updateStatus() {

		_status = NONE;
		ConnectivityManager cm = (ConnectivityManager) MMApplication.getMMApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				_status = WIFI;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				_status = WWAN;
				break;
			default:
				_status = NONE;
				break;
			}
		}
	}

	/**
	 * Lists the ConnectivityManager type of each network that reports isAvailable. Such a network
	 * need not be connected, so the list can hold several types or be empty.
	 */
	public static ArrayList<Integer> getAvailableNetworks(Context context) {
		ArrayList<Integer> nets = new ArrayList<Integer>();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = cm.getAllNetworkInfo();
		for (NetworkInfo net : info) {
			if (net.isAvailable())
				nets.add(net.getType());
		}
		return nets;
	}

	public static int getStatus() {
		return _status;
	}

	public static boolean isInternetNotReachable() {
		return getStatus() == NONE;
	}

	public static boolean isInternetReachable() {
		return !isInternetNotReachable();
	}

	public static boolean isInternetReachableViaWiFi() {
		return getStatus() == WIFI;
	}

	public static boolean isInternetReachableViaWWAN() {
		return getStatus() == WWAN;
	}

	/**
	 * Calls the hidden getMobileDataEnabled through reflection. Null means the call failed, so
	 * callers must check for it before unboxing.
	 */
	public static Boolean isMobileDataEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Class<?> c = Class.forName(cm.getClass().getName());
			Method m = c.getDeclaredMethod("getMobileDataEnabled");
			m.setAccessible(true);
			return (Boolean) m.invoke(cm);
		} catch (Exception e) {
			// Problem accessing the private API
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null is ignored and duplicates are kept, so an observer added twice is notified twice until
	 * it is removed twice.
	 */
	public static void addObserver(MMReachabilityObserver observer) {
		if (observer != null)
			_observers.add(observer);
	}

	public static void removeObserver(MMReachabilityObserver observer) {
		if (observer != null)
			_observers.remove(observer);
	}
}
