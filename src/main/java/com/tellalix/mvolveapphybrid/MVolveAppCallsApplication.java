/*
 * Answers application-level calls from the web page of a hybrid fragment. handleCall matches the
 * call identifier against a fixed set of names and runs the matching helper. Helpers that produce
 * a value format it as a JavaScript literal and send it back through the inherited callBack with
 * the page's callback id. The others act on the fragment, the stored settings or the application
 * directly. Values come from the fragment (menu, locale), MMHybridApplication (tab count,
 * available locales, configuration file), MMApplication (settings) and MMDevice (orientation,
 * locale change).
 */
package com.tellalix.mvolveapphybrid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;

public class MVolveAppCallsApplication extends MVolveAppCallsHandler {
	// Field of ids
	private static String	GET_SETTING				= "getSetting";
	private static String	SET_SETTING				= "setSetting";
	private static String	GET_STATE				= "getState";
	private static String	START_STATE				= "startStateWatch";
	private static String	STOP_STATE				= "stopStateWatch";
	private static String	SHOW_ALERT				= "showAlert";
	private static String	SHOW_CONFIRMATION		= "showConfirmation";
	private static String	SHOW_ERROR				= "showError";
	private static String	SHOW_INFORMATION		= "showInformation";
	private static String	START_ACTIVITY			= "startActivity";
	private static String	STOP_ACTIVITY			= "stopActivity";
	private static String	GET_LOCALE				= "getLocale";
	private static String	GET_LOCALES				= "getLocales";
	private static String	SET_LOCALE				= "setLocale";
	private static String	GO						= "go";
	private static String	HIDE_TABBAR				= "hideTabBar";
	private static String	IS_TABBAR				= "isTabBar";
	private static String	IS_TABBAR_HIDDEN		= "isTabBarHidden";
	private static String	SHOW_TABBAR				= "showTabBar";
	private static String	GET_TAB					= "getTab";
	private static String	GET_TABS				= "getTabs";
	private static String	SET_TAB					= "setTab";
	private static String	GET_ORIENTATION			= "getOrientation";
	private static String	START_ORIENTATION		= "startOrientationWatch";
	private static String	STOP_ORIENTATION		= "stopOrientationWatch";
	private static String	EXIT_APPLICATION		= "exit";

	// Constructor - Constructeur
	public MVolveAppCallsApplication() {
	}
	
	public void reset(Context context) {
	}

	// Specific treatment
	@Override
	public boolean handleCall(String identifier, String callbackid, String[] parameters, MMHybridFragment webActvity,
			WebView webview) {
		// Identifiers are compared case-sensitively, one after another. An identifier that matches
		// none of them does nothing, and the method returns false on every path.
		if (identifier.equals(GET_SETTING)) {
			getSetting(webActvity, parameters, callbackid);
		} else if (identifier.equals(SET_SETTING)) {
			setSetting(webActvity, parameters);
		} else if (identifier.equals(GET_STATE)) {
			getState(callbackid);
		} else if (identifier.equals(START_STATE)) {
			startStateWatch(callbackid);
		} else if (identifier.equals(STOP_STATE)) {
			stopStateWatch(callbackid);
		} else if (identifier.equals(SHOW_ALERT)) {
			showAlert(parameters);
		} else if (identifier.equals(SHOW_CONFIRMATION)) {
			showConfirmation(parameters);
		} else if (identifier.equals(SHOW_ERROR)) {
			showError(parameters);
		} else if (identifier.equals(SHOW_INFORMATION)) {
			showInformation(parameters);
		} else if (identifier.equals(START_ACTIVITY)) {
			startActivity(parameters);
		} else if (identifier.equals(STOP_ACTIVITY)) {
			stopActivity();
		} else if (identifier.equals(GET_LOCALE)) {
			getLocale(webActvity, callbackid);
		} else if (identifier.equals(GET_LOCALES)) {
			getLocales(webActvity, callbackid);
		} else if (identifier.equals(SET_LOCALE)) {
			setLocale(parameters, webActvity);
		} else if (identifier.equals(GO)) {
			go(webActvity, parameters);
		} else if (identifier.equals(HIDE_TABBAR)) {
			hideTabBar(webActvity);
		} else if (identifier.equals(IS_TABBAR)) {
			isTabBar(webActvity, callbackid);
		} else if (identifier.equals(IS_TABBAR_HIDDEN)) {
			isTabBarHidden(webActvity, callbackid);
		} else if (identifier.equals(SHOW_TABBAR)) {
			showTabBar(webActvity);
		} else if (identifier.equals(GET_TAB)) {
			getTab(webActvity, parameters, callbackid);
		} else if (identifier.equals(GET_TABS)) {
			getTabs(webActvity, parameters, callbackid);
		} else if (identifier.equals(SET_TAB)) {
			setTab(webActvity, parameters);
		} else if (identifier.equals(GET_ORIENTATION)) {
			getOrientation(webActvity, callbackid);
		} else if (identifier.equals(START_ORIENTATION)) {
			startOrientationWatch(webActvity, callbackid);
		} else if (identifier.equals(STOP_ORIENTATION)) {
			stopOrientationWatch(webActvity, callbackid);
		} else if (identifier.equals(EXIT_APPLICATION)) {
			exitApplication();
		}
		return false;
	}

	private void setTab(MMHybridFragment webActvity, String[] parameters) {
		// The first parameter must be a decimal tab index. It is handed to the fragment as if the
		// user had picked that menu entry.
		webActvity.userSelectMenu(Integer.parseInt(parameters[0]));
	}
	private void getTabs(MMHybridFragment webActvity, String[] parameters, String callbackid) {
		// Sends the number of tabs in the hybrid configuration file as a bare number, so with
		// three tabs the callback arguments read [3].
		callBack(
				webActvity,
				callbackid,
				GET_TABS,
				String.valueOf(MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile()
						.getTabsCount()));
	}
	private void getTab(MMHybridFragment webActvity, String[] parameters, String callbackid) {
		callBack(webActvity, callbackid, GET_TAB, String.valueOf(webActvity.getMenuItemId()));
	}
	private void showTabBar(MMHybridFragment webActvity) {
		webActvity.enableMenu();
	}
	private void isTabBarHidden(MMHybridFragment webActvity, String callbackid) {
		callBack(webActvity, callbackid, IS_TABBAR_HIDDEN, String.valueOf(webActvity.isMenuHidden()));
	}
	private void isTabBar(MMHybridFragment webActvity, String callbackid) {
		// Reports true only when the configuration declares more than one tab, so a single tab
		// counts as no tab bar.
		callBack(webActvity, callbackid, IS_TABBAR,
				String.valueOf(MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabsCount() > 1));
	}
	private void hideTabBar(MMHybridFragment webActvity) {
		webActvity.disableMenu();
	}
	private void setLocale(String[] parameters, MMHybridFragment webActvity) {
		// The first parameter is the locale name passed to MMDevice.setLocale. The configuration
		// file is reset only when that call reports success, but the cache is cleared and the last
		// home page is reloaded in both cases.
		Configuration config = webActvity.getResources().getConfiguration();
		MMLog.e("", "currentLocale(before): " + config.locale);
		MMLog.e("", "setLocale: " + parameters[0]);
		if(MMDevice.setLocale(webActvity.getActivity(), parameters[0])){
			MMHybridApplication.getMMHybridApplication().resetConfigurationFile();
		}
		webActvity.clearAllTheCache();
		webActvity.loadLastHome();
	}
	private void go(MMHybridFragment webActvity, String[] parameters) {
		try {
			// The first parameter must be a fully qualified activity class name. If that class is
			// not found, the error is printed and nothing is started.
			Intent intent = new Intent(webActvity.getActivity(), Class.forName(parameters[0]));
			webActvity.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	private void getLocales(MMHybridFragment webActvity, String callbackid) {
		String[] langs = MMHybridApplication.getMMHybridApplication().getAvailableLocales();
		// Builds a JavaScript array of escaped, single-quoted names and cuts off the trailing
		// comma. Locales en and fr give ['en','fr'], and no locales give [].
		String result = "";
		for (int i = 0; i < langs.length; i++) {
			result += "'" + MMString.jsString(langs[i]) + "',";
		}
		int cb = result.length();
		callBack(
				webActvity,
				callbackid,
				GET_LOCALES,
				"["
						+ (cb > 0 ? result.substring(0, result.length() - 1) : "")
						+ "]");
	}
	private void getLocale(MMHybridFragment webActvity, String callbackid) {
		// Sends the fragment's current locale as an escaped, single-quoted string, such as
		// 'fr_FR'.
		callBack(
				webActvity,
				callbackid,
				GET_LOCALE,
				"'"
						+ MMString.jsString(webActvity.getResources().getConfiguration().locale
								.toString()) + "'");
	}
	private void stopActivity() {
	}
	private void startActivity(String[] parameters) {
	}
	private void showInformation(String[] parameters) {
	}
	private void showError(String[] parameters) {
	}
	private void showConfirmation(String[] parameters) {
	}
	private void showAlert(String[] parameters) {
	}
	private void stopStateWatch(String callbackid) {
	}
	private void startStateWatch(String callbackid) {
	}
	private void getState(String callbackid) {
	}
	private void setSetting(MMHybridFragment webActvity, String[] parameters) {
		// Needs both a key and a value; with fewer than two parameters nothing is stored.
		if (parameters.length >= 2) {
			MMApplication.setStringSetting(parameters[0], parameters[1]);
		}
	}
	private void getSetting(MMHybridFragment webActvity, String[] parameters, String callbackid) {
		// Without a key, no callback is sent at all. A key with no stored value gives the empty
		// string ''.
		if (parameters.length >= 1) {
			callBack(webActvity, callbackid, GET_SETTING, "'" + MMString.jsString(MMApplication.getStringSetting(parameters[0], "")) + "'");
		}
	}

	/**
	 * Maps the platform orientation constant to the code string the page receives: portrait 1,
	 * reverse portrait 2, landscape 3, reverse landscape 4, and 0 for any other value.
	 */
	private String getOrientation(Activity webActvity) {
		String reponse = "";
		switch (MMDevice.getScreenOrientation(webActvity)) {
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
		callBack(webActvity, callbackid, GET_ORIENTATION, getOrientation(webActvity.getActivity()));
	}
	private void startOrientationWatch(final MMHybridFragment webActvity, final String callbackid) {
		// On each orientation change, the new code is sent to the callback id captured here, under
		// the START_ORIENTATION id.
		MMDevice.setOrientationListener(webActvity.getActivity(), new MMDevice.OrientationListener() {
			public void orientationChanged() {
				MMLog.e("", "orientationChanged()");
				if(webActvity != null){

					callBack(webActvity, callbackid, START_ORIENTATION,
							getOrientation(webActvity.getActivity()));
				}
			}
		});
	}
	private void stopOrientationWatch(MMHybridFragment webActvity, String callbackid) {
		// Only the activity is passed to MMDevice.unregisterReceiver, so the callback id plays no
		// part in stopping the watch.
		MMDevice.unregisterReceiver(webActvity.getActivity());
	}
	private void exitApplication() {
		MMApplication.exitApplication();
	}
}
