/*
 * Base activity that applies a saved language before creation and reports each lifecycle step to
 * the application singleton, so the application can follow its activities' states.
 */
package com.tellalix.mvolveappcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class MMActivity extends FragmentActivity {

	public static String OPEN_NEW_LINK = "OPEN_NEW_LINK";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set the correct Language:
		SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The language code is read from the private "settings" preferences; with no saved value
		// the locale is left unchanged.
		String language = pref.getString("lang", null);

		if (language != null) {
			// The locale is applied before the base onCreate runs.
			MMDevice.setLocale(getApplicationContext(), language);
		}
		super.onCreate(savedInstanceState);
		MMApplication.getMMApplication().onActivityCreated(this);
	}

	@Override
	protected void onDestroy() {
		// Destruction is reported before the base call, while every other step is reported after
		// it.
		MMApplication.getMMApplication().onActivityDestroyed(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MMApplication.getMMApplication().onActivityPaused(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MMApplication.getMMApplication().onActivityRestarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MMApplication.getMMApplication().onActivityResumed(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MMApplication.getMMApplication().onActivityStopped(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MMApplication.getMMApplication().onActivityStarted(this);
	}
}
