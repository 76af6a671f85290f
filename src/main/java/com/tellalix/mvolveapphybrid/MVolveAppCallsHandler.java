/*
 * Base for the handlers that answer the web page's native calls. Subclasses dispatch on the call
 * identifier and clear their state in reset. They reply through callBack, which runs
 * MVolveAppCallsManager.callback in the fragment's visible WebView.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLog;

import java.util.ArrayList;

public abstract class MVolveAppCallsHandler {
	// Handler specific treatment
	public abstract boolean handleCall(String id, String callbackid, String[] parameters,
			MMHybridFragment webActvity, WebView webview);

	// Reset
	public abstract void reset(Context context);

	// Constants
	private final String scriptheader = "javascript:MVolveAppCallsManager.callback(";

	// Constructor
	public MVolveAppCallsHandler() {
		MMLog.d("", "Creation MMHybridLibCallsHandler");
	}

	// Send callback - Envoie callback
	public boolean callBack(MMHybridFragment webActvity, String id,
			String params) {
		return callBack(webActvity, null, id, params);
	}

	public boolean callBack(MMHybridFragment webActvity, String callback,
			String id, String params) {
		WebView wv = null;
		if (callback != null) {
			// params is inserted as it stands, so callers pass ready JavaScript literals. Callback
			// cb7 with params 'fr' loads javascript:MVolveAppCallsManager.callback(cb7,['fr']);.
			String reponse = scriptheader + callback + ",[" + params + "]);";
			MMLog.d("", "callBack avec " + reponse);
			wv = webActvity.getVisibleWebView();
			wv.loadUrl(reponse);
		} else {
			// Without an explicit callback id, the reply goes to every callback the call manager
			// holds for this handler and id, with one script load each. It goes to none when that
			// list is empty.
			ArrayList<String> ts = webActvity.getCallMng().getCallBackList(
					this, id);
			for (int ii = 0; ii < ts.size(); ii++) {
				String reponse = scriptheader + ts.get(ii) + ",[" + params
						+ "]);";
				MMLog.d("", "callBack avec " + reponse);
				wv = webActvity.getVisibleWebView();
				wv.loadUrl(reponse);
			}
		}

		return true;
	}
}
