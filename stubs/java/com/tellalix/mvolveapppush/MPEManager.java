// Stand-in for the push client's notification manager, not the real one: its servers can't be had,
// so it only keeps the enabled flag and the (empty) notification list in memory and calls back.
package com.tellalix.mvolveapppush;

import java.util.ArrayList;

public class MPEManager {

	public interface MPEObserver {
		void MPERequestDidFinish();
		void MPERequestDidFail(String error);
	}

	public interface MPENotification {
		boolean isRead();
		String asJSON();
	}

	private static boolean _enabled = false;
	private static final ArrayList<MPENotification> _notifications = new ArrayList<MPENotification>();
	private static final ArrayList<MPEObserver> _observers = new ArrayList<MPEObserver>();

	public static boolean isEnabled() {
		return _enabled;
	}

	public static void setEnabled(MPEObserver observer) {
		_enabled = true;
		requestDidFinish(observer);
	}

	public static void setDisabled(MPEObserver observer) {
		_enabled = false;
		requestDidFinish(observer);
	}

	public static void updateNotifications(MPEObserver observer) {
		requestDidFinish(observer);
	}

	public static void addObserver(MPEObserver observer) {
		if (!_observers.contains(observer)) {
			_observers.add(observer);
		}
	}

	public static void removeObserver(MPEObserver observer) {
		_observers.remove(observer);
	}

	// The requester, then every registered observer, each once
	private static void requestDidFinish(MPEObserver observer) {
		if (!_observers.contains(observer)) {
			observer.MPERequestDidFinish();
		}
		for (MPEObserver oo : _observers) {
			oo.MPERequestDidFinish();
		}
	}

	public static int getNotificationsCount() {
		return _notifications.size();
	}

	public static int getNotifications() {
		return getNotificationsCount();
	}

	public static int getReadNotifications() {
		int count = 0;
		for (MPENotification nn : _notifications) {
			if (nn.isRead()) {
				count++;
			}
		}
		return count;
	}

	public static int getUnreadNotifications() {
		return getNotificationsCount() - getReadNotifications();
	}

	public static MPENotification getNotificationAtIndex(int index) {
		return _notifications.get(index);
	}

	// No registration without the servers, so no token
	public static String getToken() {
		return null;
	}
}
