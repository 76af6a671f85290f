/*
 * Handles the page's debug calls. log writes a message to the platform log at a level chosen by
 * the page, and clearCache asks the fragment to clear its cache. handleCall returns true whatever
 * the identifier.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLog;

public class MVolveAppCallsDebug extends MVolveAppCallsHandler {
	// Field of ids
	private static String LOG = "log";
	private static String CLEAR_CACHE = "clearCache";

	// Constructor - Constructeur
	public MVolveAppCallsDebug() {

	}
	
	public void reset(Context context) {
	}

	// Specific treatment
	@Override
	public boolean handleCall(String identifier, String callbackid,
			String[] parameters, MMHybridFragment webActvity, WebView webview) {
		if (identifier.equals(LOG)) {
			log(parameters);
		} else if (identifier.equals(CLEAR_CACHE)) {
			clearCache(webActvity);
		}

		return true;
	}

	private void clearCache(MMHybridFragment webActvity) {
		webActvity.clearCache();
	}

	private void log(String[] parameters) {
		// The parameters are the numeric level, then the message. With fewer than two, an error
		// naming what is missing is logged instead.
		if (parameters.length == 0) {
			MMLog.e(getClass().getName(), "log: Level not specified");
		} else if (parameters.length == 1) {
			MMLog.e(getClass().getName(), "log: Message not specified");
		} else {
			int level = Integer.parseInt(parameters[0]);
			String mess = parameters[1];
			// Level 2 goes to info, 3 to warn, 4 to error and 5 to wtf. Levels 0, 1, 6 and any
			// unlisted number go to debug, each under its own tag.
			switch (level) {
			case 0:
				MMLog.d("MMHybridLibCallsNone", mess);
				break;
			case 1:
				MMLog.d("MMHybridLibCallsDebug", mess);
				break;
			case 2:
				MMLog.i("MMHybridLibCallsInfo", mess);
				break;
			case 3:
				MMLog.w("MMHybridLibCallsWarn", mess);
				break;
			case 4:
				MMLog.e("MMHybridLibCallsError", mess);
				break;
			case 5:
				MMLog.wtf("MMHybridLibCallsFatal", mess);
				break;
			case 6:
				MMLog.d("MMHybridLibCallsAll", mess);
				break;
			default:
				MMLog.d("MMHybridLibCallsDefault", mess);
				break;
			}
		}
	}
}
