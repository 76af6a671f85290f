/*
 * Answers device-level calls from the web page: Wi-Fi lists, current Wi-Fi, connection type,
 * screen orientation, device id and vibration. Each result is returned as a JavaScript literal
 * through the inherited callBack. Connection watches are kept in a static list shared by all
 * instances. The instance registers with MMReachability when the first watch starts, removes
 * itself when the list empties, and sends each reachability change to every watching callback.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Vibrator;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMString;

import java.util.ArrayList;

public class MVolveAppCallsDevice extends MVolveAppCallsHandler implements MMReachability.MMReachabilityObserver {

	/**
	 * Pairs the fragment that asked for a connection watch with the page callback id to notify.
	 */
	private class ReachabilityObserver {
		private MMHybridFragment	_activity	= null;
		private String				_callback	= null;
		public ReachabilityObserver(MMHybridFragment activity, String callback) {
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

	// Field of ids
	private static String					GET_UID									= "getUID";
	private static String					VIBRATE									= "vibrate";
	private static String					AVAILABLE_WIFIS							= "availableWifis";
	private static String					CONFIGURED_WIFIS						= "configuredWifis";
	private static String					CURRENT_WIFI							= "currentWifi";
	private static String					GET_CONNECTION							= "getConnectionType";
	private static String					START_CONNECTION						= "startConnectionTypeWatch";
	private static String					STOP_CONNECTION							= "stopConnectionTypeWatch";
	private static String					GET_ORIENTATION							= "getOrientation";
	private static String					START_ORIENTATION						= "startOrientationWatch";
	private static String					STOP_ORIENTATION						= "stopOrientationWatch";
	/**
	 * Static, so watches started through one instance are notified and cleared through every
	 * instance.
	 */
	private static ArrayList<ReachabilityObserver> _reachabilityObservers			= new ArrayList<MVolveAppCallsDevice.ReachabilityObserver>();

	// Constructor - Constructeur
	public MVolveAppCallsDevice() {
	}

	// Reset
	public void reset(Context context) {
		// Undoes both kinds of watch. For connection changes it drops the reachability observer
		// and its list; for the given context it makes the same receiver call that
		// stopOrientationWatch makes.
		MMReachability.removeObserver(this);
		_reachabilityObservers.clear();
		MMDevice.unregisterReceiver(context);
	}

	// Specific treatment
	@Override
	public boolean handleCall(String identifier, String callbackid,
			String[] parameters, MMHybridFragment webActvity, WebView webview) {
		// An unmatched identifier does nothing, and the method returns false on every path.
		if (identifier.equals(AVAILABLE_WIFIS)) {
			getAvailableWifis(webActvity, callbackid);
		} else if (identifier.equals(CONFIGURED_WIFIS)) {
			getConfiguredWifis(webActvity, callbackid);
		} else if (identifier.equals(CURRENT_WIFI)) {
			getCurrentWifi(webActvity, callbackid);
		} else if (identifier.equals(GET_CONNECTION)) {
			getConnectionType(webActvity, callbackid);
		} else if (identifier.equals(GET_ORIENTATION)) {
			getOrientation(webActvity, callbackid);
		} else if (identifier.equals(GET_UID)) {
			getUID(webActvity, callbackid);
		} else if (identifier.equals(START_CONNECTION)) {
			startConnectionTypeWatch(webActvity, webview, callbackid);
		} else if (identifier.equals(START_ORIENTATION)) {
			startOrientationWatch(webActvity, callbackid);
		} else if (identifier.equals(STOP_CONNECTION)) {
			stopConnectionTypeWatch(webActvity, webview, callbackid);
		} else if (identifier.equals(STOP_ORIENTATION)) {
			stopOrientationWatch(webActvity, callbackid);
		} else if (identifier.equals(VIBRATE)) {
			vibrate(webActvity, parameters);
		}
		return false;
	}

	// Network connection has changed - le type de connexion a changé
	public void reachabilityDidChange(final int reachability, final ArrayList<Integer> estimatedRadioGeneration) { 
		// The arguments are not forwarded. Each watcher receives the string form of
		// MMReachability.getStatus() under the START_CONNECTION id.
		for(ReachabilityObserver oo: _reachabilityObservers){
			callBack(oo.getActivity(), oo.getCallback(), START_CONNECTION,
					String.valueOf(MMReachability.getStatus()));
		}
	}

	// ***************
	// *** Methods ***
	// ***************
	private void getWifis(MMHybridFragment webActvity, String callbackid, ArrayList<String> wifis, String method){
		// Builds a JavaScript array of escaped, single-quoted names and cuts off the trailing
		// comma. Networks home and lab give ['home','lab'], and an empty list gives [].
		String result = "";
		for (int ww = 0; ww < wifis.size(); ww++) {
			result += "'" + MMString.jsString(wifis.get(ww)) + "',";
		}
		int cb = result.length();
		callBack(
				webActvity,
				callbackid,
				method,
				"["
						+ (cb > 0 ? result.substring(0, result.length() - 1) : "")
						+ "]");
	}
	private void getAvailableWifis(MMHybridFragment webActvity, String callbackid) {
		getWifis(webActvity, callbackid, MMDevice.getAvailableWifis(webActvity.getActivity()), AVAILABLE_WIFIS);
	}
	private void getConfiguredWifis(MMHybridFragment webActvity, String callbackid) {
		getWifis(webActvity, callbackid, MMDevice.getConfiguredWifis(webActvity.getActivity()), CONFIGURED_WIFIS);
	}
	private void getCurrentWifi(MMHybridFragment webActvity, String callbackid) {
		String wifi = MMDevice.getCurrentWifi(webActvity.getActivity());
		// A null current network is sent as the empty string '' rather than null.
		callBack(webActvity, callbackid, CURRENT_WIFI, wifi==null?"''":
				"'" + MMString.jsString(wifi) + "'");
	}

	private void getConnectionType(MMHybridFragment webActvity,
			String callbackid) {
		callBack(webActvity, callbackid, GET_CONNECTION,
				String.valueOf(MMReachability.getStatus()));
	}

	private void vibrate(MMHybridFragment webActvity, String[] parameters) {
		Vibrator vib = (Vibrator) webActvity.getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);
		// The first parameter is a duration in seconds and may be fractional; 0.5 becomes 500
		// milliseconds after the cast to long.
		vib.vibrate((long) (Float.parseFloat(parameters[0]) * 1000));
	}
	
	/**
	 * Maps the platform orientation constant to the page's code: portrait 1, reverse portrait 2,
	 * landscape 3, reverse landscape 4, and anything else 0.
	 */
	private String getOrientation(MMHybridFragment webActvity){
		String reponse = "";
		switch (MMDevice.getScreenOrientation(webActvity.getActivity())) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			reponse = "3";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			reponse = "1";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			reponse = "4";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			reponse = "2";
			break;
		default:
			reponse = "0";
			break;
		}
		return reponse;
	}

	private void getOrientation(MMHybridFragment webActvity, String callbackid) {
		callBack(webActvity, callbackid, GET_ORIENTATION, getOrientation(webActvity));
	}

	private void getUID(MMHybridFragment webActvity, String callbackid) {
		// Get UID
		String rep = MMDevice.getDeviceId(webActvity.getActivity());
		callBack(webActvity, callbackid, GET_UID, "'" + rep + "'");
	}

	private void startConnectionTypeWatch(final MMHybridFragment webActvity,
			WebView webview, final String callbackid) {
		// Needs a fragment and a non-empty callback id; otherwise nothing is registered.
		if (webActvity != null && !MMString.isEmpty(callbackid)) {
			// This check runs before the new entry is added, so only the first watch registers
			// this instance with MMReachability. A callback id started twice is stored twice.
			if(_reachabilityObservers.size() == 0){
				MMReachability.addObserver(this);
			}
			// The callback is also registered with the fragment's call manager under
			// START_CONNECTION, so callBack calls made without an explicit id reach it too.
			webActvity.getCallMng().registerCallback(this, webview,
					START_CONNECTION, callbackid);
			_reachabilityObservers.add(new ReachabilityObserver(webActvity, callbackid));
		}
	}

	private void startOrientationWatch(final MMHybridFragment webActvity, final String callbackid) {
		// On each orientation change, the new code is sent to the captured callback id under the
		// START_ORIENTATION id.
		MMDevice.setOrientationListener(webActvity.getActivity(), new MMDevice.OrientationListener(){
			public void orientationChanged() {
				MMLog.e("", "orientationChanged()");
				if(webActvity != null){

					callBack(webActvity, callbackid, START_ORIENTATION,
							getOrientation(webActvity));
				}
			}
		});
	}

	private void stopConnectionTypeWatch(final MMHybridFragment webActvity,
			WebView webview, String callbackid) {
		if (webActvity != null && !MMString.isEmpty(callbackid)) {
			for(ReachabilityObserver oo: _reachabilityObservers){
				// Only the first entry whose callback id matches, ignoring case, is removed.
				// Breaking right after the removal keeps the for-each loop from continuing over
				// the modified list.
				if(oo.getCallback().equalsIgnoreCase(callbackid)){
					_reachabilityObservers.remove(oo);
					break;
				}
			}
			// The instance stops observing MMReachability only when no watch is left.
			if(_reachabilityObservers.size() == 0){
				MMReachability.removeObserver(this);
			}
		}
	}

	private void stopOrientationWatch(final MMHybridFragment webActvity, String callbackid) {
		// The callback id is not used; receivers are unregistered for the whole activity.
		MMDevice.unregisterReceiver(webActvity.getActivity());
	}
}
