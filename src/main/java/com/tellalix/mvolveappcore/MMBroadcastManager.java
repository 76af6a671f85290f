/*
 * Registers broadcast receivers on a given Context and unregisters those held in _receivers.
 */
package com.tellalix.mvolveappcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;

public class MMBroadcastManager {

	private static ArrayList<BroadcastReceiver> _receivers = new ArrayList<BroadcastReceiver>();
	
	/**
	 * The receiver is not added to _receivers, so unregisterAllReceivers does not reach it.
	 */
	public static void addBroadcastAndNeverUnregister(Context c, BroadcastReceiver receiver, IntentFilter filter) {
		c.registerReceiver(receiver, filter);
	}
	
	public static void addBroadcastWithPermissionAndNeverUnregister(Context c, BroadcastReceiver receiver, IntentFilter filter, String permission) {
		c.registerReceiver(receiver, filter, permission, null);
	}

	public static void unregisterAllReceivers(Context c) {
		
		// A failure for one receiver, such as one not registered on c, is swallowed so the rest
		// are still tried; the list is not cleared.
		for(int i=0;i<_receivers.size();i++) {
			try {
				c.unregisterReceiver(_receivers.get(i));
			} catch (Exception e) {
				// ignore on purpose
			}
		}
	}
}
