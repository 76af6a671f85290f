/*
 * Dispatches web navigation, page-cache and timeout commands, received by name, to the hosting
 * MMHybridFragment. handleCall matches the method string against the constant names and forwards
 * to one private helper. Each helper calls into the fragment and returns a boolean, which becomes
 * handleCall's result. Only isCached and load answer the page through callBack: isCached answers
 * at once, and load answers later when the background request finishes or fails. reset keeps no
 * state and does nothing.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;

import org.jsoup.nodes.Element;

public class MVolveAppCallsWeb extends MVolveAppCallsHandler {

	/**
	 * Command names are compared with case-sensitive equals, so "Back" or "BACK" matches nothing.
	 */
	private static String BACK = "back";
	private static String FORWARD = "forward";
	private static String HOME = "home";
    private static String GO = "go";
    private static String LOAD = "load";
    private static String REFRESH = "refresh";
    private static String SET_EXPIRATION= "setExpiration";
    private static String SET_DEFAULT_EXPIRATION = "setDefaultExpiration";
    private static String SET_TIMEOUT = "setTimeout";
    private static String SET_DEFAULT_TIMEOUT = "setDefaultTimeout";
    private static String IS_CACHED = "isCached";


    @Override
    public void reset(Context context) {

	}
	@Override
	public boolean handleCall(String method, String callback, String[] params, final MMHybridFragment webActvity, WebView webView) {
        // ok stays false when no name matches, so an unknown command makes handleCall return
        // false.
        boolean ok = false;
		MMLog.d("", "MMHybridLibCallsWeb_handleCall "+method);
        if (method.equals(BACK)) {
            ok = back(webActvity);
        } else if (method.equals(FORWARD)) {
            ok = forward(webActvity);
		} else if (method.equals(HOME)) {
            ok = home(webActvity);
		} else if (method.equals(GO)) {
            ok = go(params, callback, webActvity);
        } else if (method.equals(LOAD)) {
            // load, isCached and the four setters read only params[0], while go reads params[0]
            // through params[3].
            ok = load(params[0], callback, webActvity);
        } else if (method.equals(REFRESH)) {
            ok = refresh(webActvity);
        } else if (method.equals(SET_EXPIRATION)) {
            ok = setExpiration(webActvity, params[0]);
        } else if (method.equals(SET_DEFAULT_EXPIRATION)) {
            ok = setDefaultExpiration(webActvity, params[0]);
        } else if (method.equals(SET_TIMEOUT)) {
            ok = setTimeout(webActvity, params[0]);
        } else if (method.equals(SET_DEFAULT_TIMEOUT)) {
            ok = setDefaultTimeout(webActvity, params[0]);
        } else if (method.equals(IS_CACHED)) {
            ok = isCached(webActvity, params[0], callback);
        }
		return ok;
	}

    private boolean isCached(MMHybridFragment webActvity, String link, String callback) {
        // The cached state is sent as a string, "1" if the link is cached and "0" otherwise.
        final String result = webActvity.isCached(link) ? "1" : "0";
        callBack(webActvity, callback, IS_CACHED, result);
        return true;
    }

    private boolean setDefaultTimeout(MMHybridFragment webActvity, String value) {
        try {
            // Non-numeric text such as "abc" makes parseInt throw NumberFormatException. It is
            // caught and logged here, so the fragment is not called and the method still returns
            // true.
            webActvity.setDefaultTimeOut(Integer.parseInt(value));
        } catch (Exception ex) {
            MMLog.e(getClass().getName(), SET_DEFAULT_TIMEOUT, ex);
        }
        return true;
    }

    private boolean setTimeout(MMHybridFragment webActvity, String value) {
        try {
            // This has the same parse-and-log handling as setDefaultTimeout, but it goes to
            // setTimeOut instead of setDefaultTimeOut.
            webActvity.setTimeOut(Integer.parseInt(value));
        } catch (Exception ex) {
            MMLog.e(getClass().getName(), SET_TIMEOUT, ex);
        }
        return true;
    }

    private boolean setExpiration(MMHybridFragment webActvity, String params) {
        // The raw string is passed through unparsed, so any parsing or validation belongs to the
        // fragment.
        webActvity.changeExpirationDelay(params);
        return false;

	}

	private boolean setDefaultExpiration(MMHybridFragment webActvity, String params) {
        webActvity.changeDefaultExpirationDelay(params);
        return false;
	}

	private boolean load(String params, final String callback, final MMHybridFragment webActvity) {
        // Loads the page in the background and reports "status,'message'" to the JS callback
        webActvity.loadUrlAndNotDisplay(params, new MMWebPageProvider.MMWebPageRequestInterface() {
            @Override
            public void MMWebPageRequestDidFail(String message) {
                // The message is escaped with MMString.jsString before it is wrapped in single
                // quotes. A failure sends "1,'<escaped message>'", while success always sends
                // "0,'Success'" and ignores url and data.
                callBack(webActvity, callback, LOAD, "1,'"+ MMString.jsString(message)+"'");
            }

            @Override
            public void MMWebPageRequestDidFinish(String url, String data) {
                callBack(webActvity, callback, LOAD, "0,'Success'");
            }
            @Override public boolean mustParseLinks() {
                // Decisions on link parsing and preloading are left to the application singleton,
                // so background loads follow the app-wide rules.
                return MMHybridApplication.getMMHybridApplication().mustParseLinks();
            }
            @Override public boolean mustPreloadLink(Element aTag) {
                return MMHybridApplication.getMMHybridApplication().mustPreloadLink(aTag);
            }
        });
        // This returns true at once, before the page loads; the real outcome arrives later through
        // callback.
        return true;
	}

	private boolean go(String[] params, String callback,
			MMHybridFragment webActvity) {

        // The four params are passed in order as given, and callback is not used.
        webActvity.loadUrlWithAnimation(params[0], params[1], params[2], params[3]);
		return false;
	}


	private boolean home(MMHybridFragment webActvity) {
		webActvity.goHome();
		return false;
	}

	private boolean refresh(MMHybridFragment webActvity) {
		webActvity.refresh();
		return true;
	}

    private boolean back(MMHybridFragment webActvity) {
        webActvity.goBack();
        return true;
    }

	private boolean forward(MMHybridFragment webActvity) {
		webActvity.forward();
        return true;
	}
}
