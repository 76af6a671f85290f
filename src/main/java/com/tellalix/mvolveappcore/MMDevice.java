package com.tellalix.mvolveappcore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read device, screen, locale and Wi-Fi information. The only state is the
 * list of receivers added by setOrientationListener.
 */
public class MMDevice {

	public enum Density {
		ldpi, mdpi, hdpi, xhdpi, undefined
	};

	/**
	 * Filled by setOrientationListener and emptied by unregisterReceiver, which unregisters every
	 * entry on the one context it is given. All entries must therefore have been registered on
	 * that same context.
	 */
	private static ArrayList<BroadcastReceiver> _broadcastReceivers = new ArrayList<BroadcastReceiver>();

	/**
	 * Permet de recuperer le model du terminal
	 * 
	 * @return Le model du terminal
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Permet de definir la langue utilisee par l'application
	 * 
	 * @param ctx the context
	 * @param language the language
	 * @return true if the locale changed, else false
	 */
	public static boolean setLocale(Context ctx, String language) {
		// The language is also used as the country, so "fr" gives the locale fr_FR.
		return setLocale(ctx, language, language);
	}

	/**
	 * Permet de definir la langue utilisee par l'application
	 * 
	 * @param ctx the context
	 * @param language the language
	 * @param country the country code
	 * @return true if the locale changed, else false
	 */
	public static boolean setLocale(Context ctx, String language, String country) {
		boolean ret = false;
		Configuration config = ctx.getResources().getConfiguration();
		java.util.Locale mLocale = null;
		mLocale = new java.util.Locale(language, country);
		// The JVM default locale is set even when the resources already use this locale. Only a
		// real change updates the resources and saves the language under "lang" in the "settings"
		// preferences.
		java.util.Locale.setDefault(mLocale);
		if (!config.locale.equals(mLocale)) {
			config.locale = mLocale;
			ctx.getResources().updateConfiguration(config, null);
			ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("lang", language).commit();
			ret = true;
		}
		return ret;
	}

	/**
	 * Permet de recuperer l`ID unique du terminal
	 * 
	 * @param ctx the context
	 * @return ID du terminal
	 */
	public static String getDeviceId(Context ctx) {
		String UniqueID;
		// From API 9 this returns the hardware serial; on older versions it returns the ANDROID_ID
		// setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			UniqueID = Build.SERIAL;
		else
			UniqueID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

		return UniqueID;
	}

	/**
	 * Permet de recuperer l'adresse MAC wifi du terminal
	 * 
	 * @param ctx the context
	 * @return adresse MAC wifi
	 */
	public static String getWifiMacAdress(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}

	/**
	 * Recuperer le numero du telephone de la sim si disponible sinon null
	 * 
	 * @param context the context
	 * @return le numero de telephone si disponible sinon null
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		// An empty number is turned into null, so callers only have to test for null.
		if (phoneNumber == null || phoneNumber.equals(""))
			phoneNumber = null;
		return phoneNumber;
	}

	/**
	 * Permet de recuperer la version de l'os Android sous forme de code name (ex: 3.x, 2.3.x..)
	 * 
	 * @return la version de l'OS
	 */
	public static String getAndroidVersionCodeName() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Permet de recuperer la version de l'os Android sous forme d'un nombre
	 * 
	 * @return la version de l'OS
	 */
	public static int getAndroidVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Recuperer la densite d'ecran du terminal
	 * 
	 * @param ctx the context
	 * @return la densite d'ecran
	 */
	public static Density getScreenDensity(Context ctx) {
		Density resp = Density.undefined;
		// The density is read from the MMApplication resources.
		int density = MMApplication.getMMApplication().getResources().getDisplayMetrics().densityDpi;
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			resp = Density.ldpi;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			resp = Density.mdpi;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			resp = Density.hdpi;
			break;
		// Other densities, such as 213 or 480, stay undefined unless the 320 check below applies.
		default:
			break;

		}

		// 320 dpi is reported as xhdpi only from Gingerbread on.
		if (getAndroidVersionCode() >= android.os.Build.VERSION_CODES.GINGERBREAD && density == DisplayMetrics.DENSITY_XHIGH)
			resp = Density.xhdpi;
		return resp;
	}

	/**
	 * Recuperer la densite d'ecran du terminal
	 * 
	 * @return la valeur de la densite ecran
	 */
	public static int getScreenDensityValue() {
		int dd = MMApplication.getMMApplication().getResources().getDisplayMetrics().densityDpi;

		// A zero density is reported as DENSITY_LOW (120) so callers never receive 0.
		if (dd == 0)
			dd = DisplayMetrics.DENSITY_LOW;

		return dd;
	}

	/**
	 * Recuperer la largeur d'ecran du terminal
	 * 
	 * @return widthPixels
	 */
	public static int getScreenPixelWidth() {
		return MMApplication.getMMApplication().getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Recuperer la hauteur d'ecran du terminal
	 * 
	 * @return heightPixels
	 */
	public static int getScreenPixelHeight() {
		return MMApplication.getMMApplication().getResources().getDisplayMetrics().heightPixels;
	}

	public interface OrientationListener {
		void orientationChanged();
	}

	/**
	 * This fires on any configuration change, not only on rotation. Each call adds another
	 * receiver, and it stays registered until unregisterReceiver runs.
	 */
	public static void setOrientationListener(Context ctx, final OrientationListener listener) {
		BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				listener.orientationChanged();
			}
		};
		ctx.registerReceiver(orientationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		MMLog.e("", "setOrientationListener: " + ctx);
		_broadcastReceivers.add(orientationReceiver);
	}

	public static void unregisterReceiver(Context context) {
		MMLog.e("", "setOrientationListener: " + context);
		for (int i = 0; i < _broadcastReceivers.size(); i++)
			context.unregisterReceiver(_broadcastReceivers.get(i));
		_broadcastReceivers.clear();
	}

	/**
	 * The orientation depends on the rotation and on the screen's natural orientation, which is
	 * worked out from the current width and height.
	 */
	public static int getScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// The rotation is relative to the device's natural orientation (portrait or landscape)
		if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))
				&& (height > width)
				|| ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))
				&& (width > height)) {
			// This branch is for natural-portrait screens: rotation 0 or 180 with a tall screen,
			// or 90 or 270 with a wide screen.
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		} else {
			// This branch is for natural-landscape screens, and a square screen also lands here.
			// For example, a tablet at ROTATION_90 is portrait. An unknown rotation gives
			// SCREEN_ORIENTATION_UNSPECIFIED only in this branch.
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			}
		}

		return orientation;
	}

	/**
	 * SSIDs are returned with their quotes removed and empty ones skipped. The same SSID can
	 * appear more than once.
	 */
	public static ArrayList<String> getAvailableWifis(Context ctx) {
		ArrayList<String> result = new ArrayList<String>();
		WifiManager wfm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wfm != null) {
			List<ScanResult> wifis = wfm.getScanResults();
			if (wifis != null) {

				for (int rr = 0; rr < wifis.size(); rr++) {
					String wifi = wifis.get(rr).SSID;
					if (!MMString.isEmpty(wifi))
						result.add(wifi.replace("\"", ""));
				}
			}
		}
		return result;
	}

	/**
	 * Configured SSIDs are stored in quotes, so the quotes are removed here.
	 */
	public static ArrayList<String> getConfiguredWifis(Context ctx) {
		ArrayList<String> result = new ArrayList<String>();
		WifiManager wfm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wfm != null) {
			List<WifiConfiguration> wifis = wfm.getConfiguredNetworks();
			if (wifis != null) {

				for (int rr = 0; rr < wifis.size(); rr++) {
					String wifi = wifis.get(rr).SSID;
					if (!MMString.isEmpty(wifi))
						result.add(wifi.replace("\"", ""));
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when the Wi-Fi manager, the connection info or its network name is missing.
	 */
	public static String getCurrentWifi(Context ctx) {
		WifiManager wfm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wfm != null) {
			WifiInfo wifi = wfm.getConnectionInfo();
			if (wifi != null && wifi.getSSID() != null)
				return (wifi.getSSID()).replace("\"", "");
		}
		return null;
	}
}
