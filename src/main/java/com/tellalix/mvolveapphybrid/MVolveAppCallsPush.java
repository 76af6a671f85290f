/*
 * Serves the push-notification calls a page makes. Each method name is dispatched to a private
 * method that reads state from MPEManager or UASManager and answers through the inherited callBack
 * with the caller's callback id. For notification updates and status changes, the requester is
 * queued as a one-shot watcher. The MPEObserver passed to MPEManager answers those watchers in its
 * finish or fail callback and then clears them. startMPEWatch and startMPEStatusWatch
 * registrations stay until the matching stop call or reset. Each observer is added to MPEManager
 * when its first persistent watcher arrives and removed when the last one leaves.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveappcore.MMPushInfos.MMPushType;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveapppush.MMNotificationCenterActivity;
import com.tellalix.mvolveapppush.MPEManager;
import com.tellalix.mvolveapppush.MPEManager.MPEObserver;
import com.tellalix.mvolveapppush.UASManager;

import java.util.ArrayList;
import java.util.Iterator;

public class MVolveAppCallsPush extends MVolveAppCallsHandler {

	private static String MPE_GETNOTIFICATION = "getMPENotification";
	private static String MPE_GETNOTIFICATIONS = "getMPENotifications";
	private static String MPE_GETREAD = "getMPERead";
	private static String MPE_GETSTATUS = "getMPEStatus";
	private static String MPE_GETUNREAD = "getMPEUnread";
	private static String MPE_SETSTATUS = "setMPEStatus";
	private static String MPE_SHOWCENTER = "showMPECenter";
	private static String MPE_STARTSTATUS = "startMPEStatusWatch";
	private static String MPE_STARTWATCH = "startMPEWatch";
	private static String MPE_STOPSTATUS = "stopMPEStatusWatch";
	private static String MPE_STOPWATCH = "stopMPEWatch";
	private static String MPE_UPDATE = "updateMPE";
	private static String GET_TOKEN = "getToken";
	
	/**
	 * Updaters are one-shot and cleared after each result; watchers stay until stopMPEWatch or
	 * reset.
	 */
	private ArrayList<MPEWatcher> _mpeUpdaters = new ArrayList<MVolveAppCallsPush.MPEWatcher>();
	private ArrayList<MPEWatcher> _mpeWatchers = new ArrayList<MVolveAppCallsPush.MPEWatcher>();
	private MPEObserver _mpeObserver = new MPEObserver(){

		public void MPERequestDidFinish(){
			// Example: 5 notifications, 2 read, 3 unread gives "0,'Success',5,2,3", passed as the
			// callback's argument list.
			notifyMPEResult("0,'Success'," + MPEManager.getNotificationsCount() + "," + MPEManager.getReadNotifications() + "," + MPEManager.getUnreadNotifications());
		}

		public void MPERequestDidFail(String error) {
			// The error text is escaped for a single-quoted script literal, and all counts are
			// reported as 0.
			notifyMPEResult("1,'" + MMString.jsString(error) + "',0,0,0");
		}

		private void notifyMPEResult(String result){
			Iterator<MPEWatcher> it = _mpeUpdaters.iterator();
			while(it.hasNext()){
				MPEWatcher ww = it.next();
				// Updaters and watchers are both answered under the startMPEWatch method name.
				callBack(ww.getActivity(), ww.getCallback(), MPE_STARTWATCH, result);
			}
			it = _mpeWatchers.iterator();
			while(it.hasNext()){
				MPEWatcher ww = it.next();
				callBack(ww.getActivity(), ww.getCallback(), MPE_STARTWATCH, result);
			}
			// Only one-shot updaters are dropped; persistent watchers keep receiving later
			// results.
			_mpeUpdaters.clear();
		}
		
	};
	
	private ArrayList<MPEWatcher> _statusUpdaters = new ArrayList<MVolveAppCallsPush.MPEWatcher>();
	private ArrayList<MPEWatcher> _statusWatchers = new ArrayList<MVolveAppCallsPush.MPEWatcher>();
	private MPEObserver _statusObserver = new MPEObserver(){

		// Success and failure both report the current enabled state, so after a failed change the
		// caller sees the unchanged state.
		public void MPERequestDidFinish() {
			notifyStatusResult();
		}

		public void MPERequestDidFail(String error) {
			notifyStatusResult();
		}
		
		private void notifyStatusResult(){
			String result;
			if(MPEManager.isEnabled()){
				result = "1";
			} else {
				result = "0";
			}
			Iterator<MPEWatcher> it = _statusUpdaters.iterator();
			while(it.hasNext()){
				MPEWatcher ww = it.next();
				// One-shot callers are answered as getMPEStatus, and persistent watchers as
				// startMPEStatusWatch.
				callBack(ww.getActivity(), ww.getCallback(), MPE_GETSTATUS, result);
			}
			it = _statusWatchers.iterator();
			while(it.hasNext()){
				MPEWatcher ww = it.next();
				callBack(ww.getActivity(), ww.getCallback(), MPE_STARTSTATUS, result);
			}
			_statusUpdaters.clear();
		}
		
	};
	
	/**
	 * getMPEStatus((String)callback <int>) → 1 or 0
	 * @param callback
	 */
	private void getMPEStatus(MMHybridFragment webActvity, String callback){
		callBack(webActvity, callback,  MPE_GETSTATUS, MPEManager.isEnabled() ? "1" : "0");
	}
	
	/**
	 * setMPEStatus((int)status <boolean>, (String)callback <int>) → null
	 * @param params
	 */
	private void setMPEStatus(String[] params, MMHybridFragment webActvity, String callback){
		// params[0] must hold the new status as an integer.
		if (params.length == 0) {
			MMLog.e(getClass().getName(), "setMPEStatus: Status not specified");
		} else {
			try {
				int val = Integer.parseInt(params[0]);
				// Queued before the request, so the status observer finds the caller when
				// MPEManager answers. If parsing fails, nothing is queued.
				_statusUpdaters.add(new MPEWatcher(webActvity, callback));
				// 0 disables; any other integer, such as 2, enables.
				if (val == 0) MPEManager.setDisabled(_statusObserver);
				else MPEManager.setEnabled(_statusObserver);
			} catch (Exception e) {
				MMLog.e(getClass().getName(), MPE_SETSTATUS, e);
			}
		}
	}
	
	/**
	 * startMPEStatusWatch((String)callback <int>) → null
	 */
	private void startMPEStatusWatch(MMHybridFragment webActvity, WebView webView, String callback){
		if((webActvity != null) && (!MMString.isEmpty(callback))){
			// Only the first watcher adds the observer, so it is never added twice.
			if(_statusWatchers.size() ==0){
				MPEManager.addObserver(_statusObserver);
			}
			// Also recorded with the call manager so getCallBackList can find this id.
			webActvity.getCallMng().registerCallback(this, webView, MPE_STARTSTATUS, callback);
			_statusWatchers.add(new MPEWatcher(webActvity, callback));
		}
	}
	
	/**
	 * stopMPEStatusWatch((String)callback <int>) → null
	 */
	private void stopMPEStatusWatch(MMHybridFragment webActvity, WebView webView, String callback){
		if((webActvity != null) && (!MMString.isEmpty(callback))){
			Iterator<MPEWatcher> it = _statusWatchers.iterator();
			while(it.hasNext()){
				MPEWatcher ww = it.next();
				// The match ignores case, and only the first matching watcher is removed.
				if(ww.getCallback().equalsIgnoreCase(callback)){
					_statusWatchers.remove(ww);
					// Breaking right after the list removal keeps the iterator from advancing over
					// a modified list, which would throw ConcurrentModificationException.
					break;
				}
			}
			// The observer is removed only when no watcher remains. The call manager's
			// registration is left in place.
			if(_statusWatchers.size() == 0){
				MPEManager.removeObserver(_statusObserver);
			}
		}
	}
	
	/**
	 * getMPENotification(callback <int>) → String JSon
	 * @param params
	 * @param callback
	 */
	private void getMPENotification(MMHybridFragment webActvity, String[] params, String callback){
		if (params.length == 0) {
			MMLog.e(getClass().getName(), "getMPENotification: Notification not specified");
		} else {
			try {
				int index = Integer.parseInt(params[0]);
				// The notification's JSON is escaped and wrapped in single quotes so the page
				// receives a string literal. Parse errors, and any exception from the lookup, are
				// logged and send no callback.
				String json = MMString.jsString(MPEManager.getNotificationAtIndex(index).asJSON());
				callBack(webActvity, callback, MPE_GETNOTIFICATION, "'" + json + "'");
			} catch (Exception e) {
				MMLog.e(getClass().getName(), "getMPENotification: Bad index format", e);
			}
		}
		
	}
	
	/**
	 * getMPENotifications(callback <int>) → int
	 * @param callback
	 */
	private void getMPENotifications(MMHybridFragment webActvity, String callback){
		callBack(webActvity, callback, MPE_GETNOTIFICATIONS, String.valueOf(MPEManager.getNotifications()));
	}
	
	/**
	 * getMPERead(callback <int>) → int
	 * @param callback
	 */
	private void getMPERead(MMHybridFragment webActvity, String callback){
		callBack(webActvity, callback, MPE_GETREAD, String.valueOf(MPEManager.getReadNotifications()));
	}
	
	/**
	 * getMPEUnread(callback <int>) → int
	 * @param callback
	 */
	private void getMPEUnread(MMHybridFragment webActvity, String callback){
		callBack(webActvity, callback, MPE_GETUNREAD, String.valueOf(MPEManager.getUnreadNotifications()));
	}
	
	/**
	 * showMPECenter(notificationid <int>) → null
	 * @param webActvity
	 */
	private void showMPECenter(MMHybridFragment webActvity, String[] params){
		// The parameters are not used; the activity is launched through the fragment.
		Intent intent = new Intent(webActvity.getActivity(), MMNotificationCenterActivity.class);
		webActvity.startActivity(intent);
	}
	
	/**
	 * updateMPE(callback <int>) → null
	 * @param callback
	 */
	private void updateMPE(MMHybridFragment webActvity, WebView webView, String callback){
		if((webActvity != null) && (!MMString.isEmpty(callback))){
			webActvity.getCallMng().registerCallback(this, webView, MPE_UPDATE, callback);
			// A one-shot entry: the result also goes to every persistent watcher, and then this
			// entry is cleared.
			_mpeUpdaters.add(new MPEWatcher(webActvity, callback));
			MPEManager.updateNotifications(_mpeObserver);
		}
	}
	
	/**
	 * startMPEWatch(callback <int>) → null
	 */
	private void startMPEWatch(MMHybridFragment webActvity, WebView webView, String callback){
		if((webActvity != null) && (!MMString.isEmpty(callback))){
			// Same first-watcher rule as the status watch, using the notification observer.
			if(_mpeWatchers.size() ==0){
				MPEManager.addObserver(_mpeObserver);
			}
			webActvity.getCallMng().registerCallback(this, webView, MPE_STARTWATCH, callback);
			_mpeWatchers.add(new MPEWatcher(webActvity, callback));
		}
	}
	
	/**
	 * stopMPEWatch(callback <int>) → null
	 */
	private void stopMPEWatch(MMHybridFragment webActvity, WebView webView, String callback){
		if((webActvity != null) && (!MMString.isEmpty(callback))){
			Iterator<MPEWatcher> it = _mpeWatchers.iterator();
			while(it.hasNext()){
				MPEWatcher ww = it.next();
				if(ww.getCallback().equalsIgnoreCase(callback)){
					_mpeWatchers.remove(ww);
					break;
				}
			}

			if(_mpeWatchers.size() == 0){
				MPEManager.removeObserver(_mpeObserver);
			}
		}
	}
	
	/**
	 * getToken(callback <int>) → String 
	 */
	private void getToken(MMHybridFragment webActvity, String callback){
		String token = null;
		// Without push info the token stays null. The MPE push type reads the MPEManager token;
		// any other type reads the UASManager token.
		MMPushInfos infos = MMApplication.getMMApplication().getPushInfos();
		if(infos != null){
			if(infos.getPushType() == MMPushType.MMPushTypeMPE){
				token = MPEManager.getToken();
			} else {
				token = UASManager.getToken();
			}
		}
		callBack(webActvity, callback, GET_TOKEN, token);
	}
	    
	/**
	 * Removes both observers and clears both persistent watcher lists. One-shot updater lists are
	 * left as they are.
	 */
	@Override
	public void reset(Context context) {
		MPEManager.removeObserver(_mpeObserver);
		MPEManager.removeObserver(_statusObserver);
		_mpeWatchers.clear();
		_statusWatchers.clear();
	}

	/**
	 * Dispatches by exact method name and ignores unknown names. The result is false for every
	 * method.
	 */
	@Override
	public boolean handleCall(String method, String callback, String[] params, MMHybridFragment webActvity, WebView webView) {
		if(method.equals(MPE_GETNOTIFICATION)){
			getMPENotification(webActvity, params, callback);
		} else if(method.equals(MPE_GETNOTIFICATIONS)){
			getMPENotifications(webActvity, callback);
		} else if(method.equals(MPE_GETREAD)){
			getMPERead(webActvity, callback);
		} else if(method.equals(MPE_GETSTATUS)){
			getMPEStatus(webActvity, callback);
		} else if(method.equals(MPE_GETUNREAD)){
			getMPEUnread(webActvity, callback);
		} else if(method.equals(MPE_SETSTATUS)){
			setMPEStatus(params, webActvity, callback);
		} else if(method.equals(MPE_SHOWCENTER)){
			showMPECenter(webActvity, params);
		} else if(method.equals(MPE_STARTSTATUS)){
			startMPEStatusWatch(webActvity, webView, callback);
		} else if(method.equals(MPE_STARTWATCH)){
			startMPEWatch(webActvity, webView, callback);
		} else if(method.equals(MPE_STOPSTATUS)){
			stopMPEStatusWatch(webActvity, webView, callback);
		} else if(method.equals(MPE_STOPWATCH)){
			stopMPEWatch(webActvity, webView, callback);
		} else if(method.equals(MPE_UPDATE)){
			updateMPE(webActvity, webView, callback);
		} else if(method.equals(GET_TOKEN)){
			getToken(webActvity, callback);
		}
		return false;
	}
	
	/**
	 * Pairs the fragment to answer with the callback id it supplied. As an inner class, it holds a
	 * reference to the enclosing handler.
	 */
	private class MPEWatcher {

		private MMHybridFragment _activity;
		private String _callback;
		
		public MPEWatcher(MMHybridFragment activity, String callback){
			_activity = activity;
			_callback = callback;
		}

		public MMHybridFragment getActivity() {
			return _activity;
		}

		public String getCallback() {
			return _callback;
		}
		
	}
	
}
