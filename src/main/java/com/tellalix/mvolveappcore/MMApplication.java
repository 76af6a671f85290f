package com.tellalix.mvolveappcore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Classe Application principale, il s'agit de la classe lanc√© au d√©marrage de l'application.
 */
public abstract class MMApplication extends Application {
	
	/**
	 * Prefixe de la version de l'OS pour l'Analytics
	 */
	protected static final String ANALYTICS_OS      = "Android_";
	/**
	 * Prefixe du modele du terminal pour l'Analytics
	 */
	protected static final String ANALYTICS_DEVICE  = "Device_";
	/**
	 * Prefixe de la version de l'application pour l'Analytics
	 */
	protected static final String ANALYTICS_VERSION = "Version_";
	
	/**
	 * Fully qualified class names and method names for the analytics module, which is used only
	 * through MMReflection, so nothing here depends on it at compile time.
	 */
	private static final String   ANALYTICS_CLASS   = "com.tellalix.mvolveappanalytics.MMAnalyticsManager";
	private static final String   ANALYTICS_START   = "start";
	private static final String   ANALYTICS_LOGEVENT = "logEvent";
	private static final String ANALYTICS_STOP   = "stop";
	
	
	/**
	 * Fully qualified class name and method names for the rating module, which is reached only
	 * through MMReflection.
	 */
	private static final String VOTE_CLASS   = "com.tellalix.mvolveapprater.MMVoteManager";
	private static final String VOTE_START   = "start";
	private static final String VOTE_STOP   = "stop";
	private static final String VOTE_RATE   = "rateUse";
	
	/**
	 * Cl√© utili√© pour stocker la premi√®re utilisation
	 */
	protected static final String FIRST_LAUNCH = "MMApplication_FirstLaunch";
	
	/**
	 * La liste des activities actives dans l'application
	 */
	protected static ArrayList<Activity> _activities = new ArrayList<Activity>();
	
	/**
	 * L'instance de l'application en cours
	 */
	protected static MMApplication _MMApplication;
	
	/**
	 * DÈtermine si l'application est en mode debug
	 */
	protected static boolean _debug = false;
	
	/**
	 * La reference vers le splashscreen
	 */
	protected  MMAbstractSplashScreen _MMSplashScreenActivity;
	
	/**
	 * Le bundle recu
	 */
	protected Bundle _receivedBundle = null;
	
	/**
	 * Stores the singleton that every static getter below reads; until this runs, those getters
	 * have no instance to use.
	 */
	protected MMApplication() {
		super();
		
		_MMApplication = this;
	}
	
	/**
	 * Ferme toutes les activities de l'application
	 */
	public void exit() {
		// Finishes the activities on a separate thread, so exit() returns before any activity is
		// finished. The copy is taken here, on the thread that adds and removes activities, so
		// that removals from _activities during the loop cannot disturb the iteration.
		@SuppressWarnings("unchecked")
		final ArrayList<Activity> actArray = (ArrayList<Activity>) getActivities().clone();
		Thread th = new Thread(new Runnable() {
			public void run() {
				for (Activity aa : actArray) {
					aa.finish();
				}
			}
		});
		th.start();
	}
	
	public static void exitApplication() {
		MMApplication.getMMApplication().exit();
	}
	
	/**
	 * Lance le SplashScreen pour la premi√®re activity de l'application
	 */
	public void start() {
		start(null);
	}
	
	/**
	 * Keeps the extras so that didDismissSplashScreen can pass them on to the main activity.
	 */
	public void start(Bundle receivedBundle) {
		_receivedBundle = receivedBundle;
		
		// A failure to load MMCache is only logged, and the splash screen is still launched.
		try {
			MMReflection.load("com.tellalix.mvolveappcore.MMCache");
		} catch (Exception ex) {
			MMLog.e(MMApplication.class.getName(), "MMCache initialization failed", ex);
		}
		
		// With the default null splash class, startActivity(Class) throws while logging the name,
		// so the main activity is opened directly.
		try {
			startActivity(getSplashScreenActivityClass());
		} catch (Exception e) {
			MMLog.e("Splashscreen Launch", "" + e.getMessage());
			didDismissSplashScreen();
		}
	}
	
	/**
	 * Arrete l'application
	 */
	public void stop() {
		
		// Runs when the last tracked activity is destroyed. After it, FIRST_LAUNCH is false, so
		// isFirstLaunch returns true only until the first stop.
		MMBroadcastManager.unregisterAllReceivers(MMApplication.getMMApplication());
		
		// Each module stops only if it was configured, and each has its own try so one failure
		// does not skip the others or the preference write.
		if (getAnalyticsInfos() != null) {
			try {
				MMReflection.invoke(ANALYTICS_CLASS, ANALYTICS_STOP);
			} catch (Exception ex) {
				MMLog.e(MMApplication.class.getName(), "Analytics finalization failed", ex);
			}
		}
		
		if (getVoteInfos() != null) {
			try {
				MMReflection.invoke(VOTE_CLASS, VOTE_STOP);
			} catch (Exception ex) {
				MMLog.e(MMApplication.class.getName(), "Vote finalization failed", ex);
			}
		}
		
		// Sauvegarde de l'information de la premiere utilisation
		getMMApplicationDefaultSharedPreferences().edit().putBoolean(FIRST_LAUNCH, false).commit();
	}
	
	@Override
	protected void finalize() {
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Each optional module (analytics, push, vote) is started in its own try block, so a missing
	 * module only logs an error.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Debug state
		_debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				
	// Analytics
		if (getAnalyticsInfos() != null) {
			try {
				// Parameter types used to resolve logEvent(String, HashMap) by reflection; the
				// HashMap argument is passed as null.
				Class<?>[] arr = new Class<?>[] {
						String.class, 
						HashMap.class
				};
				Class<?> analyticsClass = MMReflection.load(ANALYTICS_CLASS);
				MMReflection.invoke(analyticsClass, ANALYTICS_START);
				// For example, SDK level 21 logs "Android_21".
				MMReflection.invoke(analyticsClass, ANALYTICS_LOGEVENT, arr, new Object[] {ANALYTICS_OS + Build.VERSION.SDK_INT, null});
				// Spaces become underscores, so model "AB 12" logs "Device_AB_12".
				MMReflection.invoke(analyticsClass, ANALYTICS_LOGEVENT, arr, new Object[] {ANALYTICS_DEVICE + Build.MODEL.replace(" ", "_"), null});
				// Logs the versionName, or "0" when the package info cannot be read.
				MMReflection.invoke(analyticsClass, ANALYTICS_LOGEVENT, arr, new Object[] {ANALYTICS_VERSION + getMMApplicationInfosBundleVersion(), null});
			} catch (Exception ex) {
				MMLog.e(MMApplication.class.getName(), "Analytics initialization failed", ex);
			}
		}
		
	// Notifications
		MMPushInfos pushInfos = getPushInfos();
		// Only one of the two push types can match; the matching manager class is loaded, and
		// nothing is invoked on it here.
		if (pushInfos != null && pushInfos.isPushEnabled()) {
			// MPE
			if (pushInfos.getPushType() == MMPushInfos.MMPushType.MMPushTypeMPE) {
				try {
					MMReflection.load("com.tellalix.mvolveapppush.MPEManager");
				} catch (Exception ex) {
					MMLog.e(MMApplication.class.getName(), "MPEManager initialization failed", ex);
				}
			}
			//UAS
			if (pushInfos.getPushType() == MMPushInfos.MMPushType.MMPushTypeUAS) {
				try {
					MMReflection.load("com.tellalix.mvolveapppush.UASManager");
				} catch (Exception ex) {
					MMLog.e(MMApplication.class.getName(), "UASManager initialization failed", ex);
				}
			}
		}
		
	// Vote
		if (getVoteInfos() != null) {
			// getVoteInfos is non-null only when isVoteEnabled is overridden to return true.
			try {
				Class<?> voteClass = MMReflection.load(VOTE_CLASS);
				MMReflection.invoke(voteClass, VOTE_START);
			} catch (Exception ex) {
				MMLog.e(MMApplication.class.getName(), "Vote initialization failed", ex);
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Recupere l'instance de l'application
	 */
	public static MMApplication getMMApplication() {
		return _MMApplication;
	}
	
	/**
	 * Recupere le context de l'application
	 */
	public static Context getMMApplicationContext() {
		return MMApplication.getMMApplication().getApplicationContext();
	}
	
	/**
	 * Recupere la SharedPreferences de l'application
	 */
	public static SharedPreferences getMMApplicationDefaultSharedPreferences() {
		// All setting helpers below go through this default preference file.
		return PreferenceManager.getDefaultSharedPreferences(MMApplication.getMMApplicationContext());
	}
	
	/**
	 * Recupere le nom de l'application
	 */
	public static String getMMApplicationName() {
		Resources resources = getMMApplicationResources();
		return getMMApplicationResources().getString(resources.getIdentifier("app_name", "string", MMApplication.getMMApplicationPackageName()));
	}
	
	/**
	 * Recupere les resources de l'application
	 */
	public static Resources getMMApplicationResources() {
		return MMApplication.getMMApplication().getResources();
	}
	
	/**
	 * Recupere le packageManager de l'application
	 */
	public static PackageManager getMMApplicationPackageManager() {
		return MMApplication.getMMApplication().getPackageManager();
	}
	
	/**
	 * Recupere le packageName de l'application
	 */
	public static String getMMApplicationPackageName() {
		return MMApplication.getMMApplication().getPackageName();
	}
	
	/**
	 * Sauvegarde un parametre boolean dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param val - le boolean √† sauvegarder
	 */
	public static void setBooleanSetting(String key, boolean val) {
		// commit writes synchronously; any failure is only printed and not reported to the caller.
		try {
			getMMApplicationDefaultSharedPreferences().edit().putBoolean(key, val).commit();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lit un parametre boolean dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param defaultValue - la valeur par defaut
	 */
	public static boolean getBooleanSetting(String key, boolean defaultValue) {
		// Any exception while reading returns the caller's default unchanged. The other getters
		// below follow the same rule.
		try {
			defaultValue = getMMApplicationDefaultSharedPreferences().getBoolean(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return defaultValue;
	}
	
	/**
	 * Sauvegarde un parametre float dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param val - la valeur float
	 */
	public static void setFloatSetting(String key, float val) {
		try {
			getMMApplicationDefaultSharedPreferences().edit().putFloat(key, val).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Lit un parametre float dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param defaultValue - la valeur par defaut
	 * @return float
	 */
	public static float getFloatSetting(String key, float defaultValue) {
		try {
			defaultValue = getMMApplicationDefaultSharedPreferences().getFloat(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defaultValue;
	}
	
	/**
	 * Sauvegarde un parametre int dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param val - la valeur int
	 */
	public static void setIntSetting(String key, int val) {
		try {
			getMMApplicationDefaultSharedPreferences().edit().putInt(key, val).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lit un parametre int dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param defaultValue - la valeur par defaut
	 * @return int
	 */
	public static int getIntSetting(String key, int defaultValue) {
		try {
			defaultValue = getMMApplicationDefaultSharedPreferences().getInt(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defaultValue;
	}
	
	/**
	 * Sauvegarde un parametre long dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param val - la valeur long
	 */
	public static void setLongSetting(String key, long val) {
		try {
			getMMApplicationDefaultSharedPreferences().edit().putLong(key, val).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lit un parametre long dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param defaultValue - la valeur par defaut
	 * @return long
	 */
	public static long getLongSetting(String key, long defaultValue) {
		try {
			defaultValue = getMMApplicationDefaultSharedPreferences().getLong(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defaultValue;
	}
	
	/**
	 * Sauvegarder un parametre String dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param val - la valeur String
	 */
	public static void setStringSetting(String key, String val) {
		try {
			getMMApplicationDefaultSharedPreferences().edit().putString(key, val).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lit un parametre String dans les SharedPreferences de l'application
	 * @param key - la cle
	 * @param defaultValue - la valeur par defaut
	 * @return String
	 */
	public static String getStringSetting(String key, String defaultValue) {
		try {
			defaultValue = getMMApplicationDefaultSharedPreferences().getString(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defaultValue;
	}
	
	public static void setStringSetSetting(String key, Set<String> val) {
		try {
			getMMApplicationDefaultSharedPreferences().edit().putStringSet(key, val).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Set<String> getStringSetSetting(String key, Set<String> defaultValue) {
		try {
			defaultValue = getMMApplicationDefaultSharedPreferences().getStringSet(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defaultValue;
	}
	
	/**
	 * Recupere le bundle version de l'application
	 */
	public static String getMMApplicationInfosBundleVersion() {
		PackageInfo pinfo = getMMApplicationPackageInfo();
		// Falls back to "0" when the package info lookup fails.
		return (pinfo != null) ? pinfo.versionName : "0";
	}
	
	/**
	 * Recupere l'application info de l'application
	 */
	public static ApplicationInfo getMMApplicationInfo() {
		MMApplication app = MMApplication.getMMApplication();
		ApplicationInfo applicationInfo;
		
		try {
			// Returns null when the package cannot be found, so callers must check for null.
			applicationInfo = app.getPackageManager().getApplicationInfo(MMApplication.getMMApplicationPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			MMLog.e("MMApplication", "getMMApplicationInfo", ex);
			applicationInfo = null;
		}
		
		return applicationInfo;
	}
	
	
	/**
	 * Recupere le packge info de l'application
	 */
	public static PackageInfo getMMApplicationPackageInfo() {
		MMApplication app = MMApplication.getMMApplication();
		PackageInfo pinfo;
		
		try {
			pinfo = app.getPackageManager().getPackageInfo(MMApplication.getMMApplicationPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			MMLog.e("MMApplication", "getMMApplicationPackageInfo", ex);
			pinfo = null;
		}
		
		return pinfo;
	}
	
	/**
	 * Dur√©e du cache (en jours)
	 */
	public int getCacheDays() {
		// Subclasses override these cache settings. The defaults are 7 days here, 10 MiB below and
		// 10 minutes below that.
		return 7;
	}
	
	/**
	 * La taille du cache de l'application (en octets)
	 */
	public int getCacheMaxSize() {
		// 1024 * 1024 * 10 = 10,485,760 bytes.
		return 1024 * 1024 * 10;
	}
	
	/**
	 * Le timer de mise √† jour de la num√©rotation des fichiers dans le cache en millisecondes.
	 */
	public int getCacheOptimizeFrequency() {
		// 1000 * 60 * 10 = 600,000 ms, which is 10 minutes.
		return 1000 * 60 * 10;
	}
	
	public static boolean isDebug() {
		return _debug;
	}
	
	/**
	 * Returns true until stop() has written false under FIRST_LAUNCH.
	 */
	public static boolean isFirstLaunch() {
		return getMMApplicationDefaultSharedPreferences().getBoolean(FIRST_LAUNCH, true);
	}
	
	/**
	 * Get localized string
	 * @param stringToLocalize
	 * @param defaultStringValue
	 * @return Localized string, defaultStringValue if none found
	 */
	public String getLocalizedString(String stringToLocalize, String defaultStringValue) {
		// For an unknown name, getIdentifier returns 0 and getString throws, so this returns the
		// default, as it does if getString itself returns null.
		try {
			String localizedString = getString(getResources().getIdentifier(stringToLocalize, "string", getMMApplicationPackageName()));
			defaultStringValue = (localizedString != null) ? localizedString : defaultStringValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defaultStringValue;
	}
	
	/**
	 * Classe de lancement de l'ActivitySplashScreen
	 */
	public Class<?> getSplashScreenActivityClass() {
		// No splash screen by default; start() then falls through to the main activity.
		return null;
	}
	
	/**
	 * Recuperation de la classe de la premiere page
	 */
	abstract public Class<?> getMainActivityClass();
	
	/**
	 * Recuperation de la classe de la vue de splash
	 */
	public MMAbstractSplashScreen getSplashScreenActivity() {
		return _MMSplashScreenActivity;
	}
	
	/**
	 * Quand le splashscreen a disparu
	 */
	public void didDismissSplashScreen() {
		// Redirect to main activity
		Intent intent = new Intent(this, getMainActivityClass());
		// Forwards the extras received by start(Bundle) to the main activity.
		if (_receivedBundle != null) {
			intent.putExtras(_receivedBundle);
		}
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Renvoie la liste des activit√©s active dans l'application
	 */
	public final ArrayList<Activity> getActivities() {
		return _activities;
	}
	
	/**
	 * Recuperation du nombre de vues actives dans l'application
	 */
	public final int getActivitiesCount() {
		return _activities.size();
	}
	
	/**
	 * Ouverture d'une nouvelle activit√©
	 * @param activity - la class de la nouvelle activit√© √† lancer
	 */
	public void startActivity(Class<?> activity) {
		MMLog.e("MMApplication", "startActivity: "+ activity.getName());
		// NEW_TASK is set for the same reason: the caller here is the Application, not an
		// Activity.
		Intent intent = new Intent(this, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Lancement  de l'activit√©
	 */
	public void onActivityCreated(Activity activity) {
		
		// With a null splash class no activity matches, so every activity takes the default fade.
		// A matching class must extend MMAbstractSplashScreen or the cast throws.
		if (activity.getClass() == getSplashScreenActivityClass()) {
			_MMSplashScreenActivity = (MMAbstractSplashScreen) activity;
			activity.overridePendingTransition(R.anim.mvolveappcore_fadein, R.anim.mvolveappcore_fadeout);
		} else {
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		
		// Every activity reported here is tracked until onActivityDestroyed removes it.
		_activities.add(activity);
		
		// Vote rate use
		if (getActivitiesCount() == 1) {
			// Counts a rating use only when the list goes from empty to one activity, that is,
			// once per run of the app.
			if (getVoteInfos() != null) {
				try {
					Class<?>[] voteArr = new Class<?>[] {
							Context.class, 
							boolean.class
					};
					MMReflection.invoke(VOTE_CLASS, VOTE_RATE, voteArr, new Object[] {activity, true});
				} catch (Exception ex) {
					MMLog.e(MMApplication.class.getName(), "Vote rate use failed", ex);
				}
			}
		}
	}
	
	/**
	 * Desctruction de l'activit√©
	 */
	public void onActivityDestroyed(Activity activity) {
		// Removing an activity that is not in the list changes nothing, but the count is still
		// checked.
		_activities.remove(activity);
		// stop() runs each time the list becomes empty, including after a later restart of
		// activities.
		if (getActivitiesCount() == 0) {
			stop();
		}
		MMLog.i("MMApplication", "onActivityDestroyed [" + activity.getClass() + "]");
	}
	
	/**
	 * Quand l'activit√© est en pause
	 */
	public void onActivityPaused(Activity activity) {
		MMLog.i("MMApplication", "onActivityPaused [" + activity.getClass() + "]");
	}
	
	/**
	 * Lancer l'activit√© √† nouveau
	 */
	public void onActivityRestarted(Activity activity) {
		MMLog.i("MMApplication", "onActivityRestarted [" + activity.getClass() + "]");
	}
	
	public void onActivityStopped(Activity activity) {
		MMLog.i("MMApplication", "onActivityStopped [" + activity.getClass() + "]");
	}
	
	public void onActivityStarted(Activity activity) {
		MMLog.i("MMApplication", "onActivityStarted [" + activity.getClass() + "]");
	}
	
	/**
	 * Activit√© de resume
	 */
	public void onActivityResumed(Activity activity) {
		MMLog.i("MMApplication", "onActivityResumed [" + activity.getClass() + "]");
	}
	
	/**
	 * Renvoie la couleur de background des activities dans le wrapper
	 */
	public int getActivityViewBackgroundColor() {
		return Color.BLACK;
	}
	
	/**
	 * Renvoie la p√©riod de transition entre les vues de l'onglet externe (en ms)
	 */
	public int getActivityViewFadePeriod() {
		return 100;
	}
	
	/**
	 * Renvoie la couleur de background du lecteur audio.
	 */
	public int getMediaPlayerBackgroundColor() {
		return Color.BLACK;
	}
	
	/**
	 * Renvoie la couleur de background de la vue de SplashScreen (si utilis√© dans l'application).
	 */
	public int getSplashScreenBackgroundColor() {
		return Color.BLACK;
	}
	
	/**
	 * Renvoie la p√©riod de transition entre le SplashScreen et la vue principal de l'application (en ms).
	 */
	public int getSplashScreenFadePeriod() {
		return 100;
	}
	
	/**
	 * Renvoie le temps de pr√©sence du SplashScreen (en s)
	 */
	public int getSplashScreenTimeout() {
		// This value is in seconds, while the two fade periods above are in milliseconds.
		return 5;
	}
	
	/**
	 * Statique, notification que la reachability de l'application a chang√©
	 * @param reachability Nouvelle rechability de l'application
	 * @param umtsPreferedHosts Liste des hotes suceptible d'etre accesibles si ce reseau est autoris√© (hosts en MMReachableType)
	 */
	public static void applicationReachabilityDidChange(int reachability, ArrayList<Integer> umtsPreferedHosts) {
		// Forwards to the instance hook, which does nothing unless a subclass overrides it.
		getMMApplication().reachabilityDidChange(reachability, umtsPreferedHosts);
	}
	
	/**
	 * Nouvelle reachability
	 */
	public void reachabilityDidChange(int reachability, ArrayList<Integer> umtsPreferedHosts) {
		
	}
	
	public MMAnalyticsInfos getAnalyticsInfos() {		
		// Null by default, which disables analytics in onCreate and stop.
		return null;
	}
	
	public MMPushInfos getPushInfos() {
		return null;
	}
	
	public MMNotificationCenterInfos getNotificationCenterInfos() {
		// A new instance is built on every call, and it is non-null only when push is configured.
		// Its labels go through getLocalizedString, so a missing string gives "".
		return (getPushInfos() != null) ? new MMNotificationCenterInfos() {
			
			@Override
			public String getTitleLabel() {
				return MMApplication.this.getLocalizedString("mvolveapphybridMpe", "");
			}
			
			@Override
			public int getTitleTextColor() {
				return Color.WHITE;
			}
			
			@Override
			public String getTitleTextFont() {
				return null;
			}
			
			@Override
			public int getHeaderBackGroundColor() {
				return Color.BLACK;
			}
			
			@Override
			public int getBackgroundCellResourceEven() {
				return 0;
			}
			
			@Override
			public int getBackgroundCellResourceOdd() {
				return 0;
			}

			@Override
			public int getImageResourceForReadStatus() {
				return 0;
			}

			@Override
			public int getImageResourceForUnreadStatus() {
				return 0;
			}

			@Override
			public int getTitleCellTextColor() {
				return Color.BLACK;
			}

			@Override
			public String getTitleCellTextFont() {
				return null;
			}

			@Override
			public int getSubtitleCellTextColor() {
				return Color.BLACK;
			}

			@Override
			public String getSubtitleCellTextFont() {
				return null;
			}
		} : null;
	}

	public void MPENotificationSelectedInNotificationCenter(String remoteNotificationID, String infos, String validUntil) {
		
	}
	
	public boolean isVoteEnabled() {
		return false;
	}
	
	public MMVoteInfos getVoteInfos() {
		// A new instance is built on every call. onCreate, stop and onActivityCreated each get
		// their own.
		return isVoteEnabled() ? new MMVoteInfos() {

			@Override
			public int getDaysUntilPrompt() {
				return 30;
			}

			@Override
			public int getEventsUntilPrompt() {
				return -1;
			}

			@Override
			public int getTimeBeforeReminding() {
				return 1;
			}

			@Override
			public int getUsesUntilPrompt() {
				return 20;
			}

			@Override
			public String getDialogMessage() {
				return MMApplication.this.getLocalizedString("mvolveappraterMessage", "");
			}

			@Override
			public String getDialogTitle() {
				return MMApplication.this.getLocalizedString("mvolveappraterMessageTitle", "");
			}

			@Override
			public String getLaterButtonLabel() {
				return MMApplication.this.getLocalizedString("mvolveappraterLaterTitle", "");
			}

			@Override
			public String getNoButtonLabel() {
				return MMApplication.this.getLocalizedString("mvolveappraterCancelTitle", "");
			}

			@Override
			public String getYesButtonLabel() {
				return MMApplication.this.getLocalizedString("mvolveappraterRateTitle", "");
			}
			
		} : null;
	}
	
}
