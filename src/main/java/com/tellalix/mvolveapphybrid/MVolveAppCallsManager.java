/*
 * Loads the handler list from the app's XML configuration, creates one handler object per enabled
 * entry by class name, and keeps each handler's script file in the external cache directory
 * current. A script is either downloaded from the configured base url when its version is newer,
 * or copied from the bundled assets when no file exists. Pending downloads are tracked in a shared
 * static list, and the delegate's scriptsDownloaded is called when that list becomes empty. At run
 * time, page calls of the form category.method:callback:params are parsed and routed to the
 * handler named by category. Handlers record callback ids per web view so results can be sent
 * later. start must run before handleCall, because the handler map is created there.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMFile;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class MVolveAppCallsManager {
	
	private static final String LIB_CALL_MNG = "MVolveAppCallsManager";
	private static final String HANDLER = "handlers";
	private static final String URL = "url";
	private static final String CALL_MNG_PREFS = "callmngprefs";
	
	private static String _url;
	private static HashMap<String, Object> _handlers;
	private static ArrayList<String> _javascripts;
	/**
	 * Read when the class loads, so MMHybridApplication must already hold its context before this
	 * class is first used; getDir and the static block below depend on it.
	 */
	private static Context _context = MMHybridApplication.getMMApplicationContext();
	private static MMHybridApplication _delegate;
	/**
	 * Per-instance, unlike the static fields: handler, then web view, then method name, then the
	 * list of callback ids registered for that method.
	 */
	private HashMap<MVolveAppCallsHandler, HashMap<WebView, HashMap<String, ArrayList<String>>>> _callbacks = new HashMap<MVolveAppCallsHandler, HashMap<WebView, HashMap<String, ArrayList<String>>>>();

	/*
	 * Initialization section
	 */
	
	private static String getDir(){
		return _context.getExternalCacheDir() + "/" + MVolveAppCallsManager.class.getSimpleName() + "/";
	}
	
	static {
		try{
			File f = new File(getDir());
			f.mkdirs();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void start(MMHybridApplication mmHybridApplication, boolean mustDownload) {
		start(mmHybridApplication, mustDownload, null);
	}
	
	public static void start(MMHybridApplication mmHybridApplication, boolean mustDownload, MMHybridConfigurationFile configfile){
		// Each start replaces the handler map and the pending-download list, so handlers from an
		// earlier start are dropped.
		_handlers = new HashMap<String, Object>();
		_javascripts = new ArrayList<String>();
		_delegate = mmHybridApplication;
		MMXMLElement config = null;
		if(configfile == null){
			config = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getContents();
		} else {
			config = configfile.getContents();
		}
		MMXMLElement manager = config.getElementForKey(LIB_CALL_MNG);
		if(manager != null){
			// Expected config shape: a MVolveAppCallsManager element with a url child and a
			// handlers child, whose children are named after handler classes and hold a version
			// number as text.
			_url = manager.getElementForKey(URL).getFoundCharacters();
			MMXMLElement handler = manager.getElementForKey(HANDLER);
			for(int i=0;i<handler.getElementsCount();i++){
				MMXMLElement elem = handler.getElement(i);
				// The text must be an integer; it is parsed before the try below, so bad text ends
				// start with the exception.
				int version = Integer.parseInt(elem.getFoundCharacters());
				String name = elem.getName();
				try{
					// A version of 0 or less leaves the handler disabled: no object is created and
					// no script is fetched.
					if(version > 0){
						// The element name must be the simple name of a class in this package with
						// a public no-argument constructor.
						_handlers.put(name, Class.forName("com.tellalix.mvolveapphybrid." + name).newInstance());
						// Example: config version 3, stored version 2, mustDownload true, so the
						// script is downloaded. With stored 3, or mustDownload false, the local
						// file is used.
						if((version > getJavaScriptVersion(name)) && mustDownload){
							downloadJavaScript(name, version);
						} else {
							File file = new File(getJavaSriptPath(name));
							if(file.exists() == false){
								// Fall back to the script bundled in the assets
								try{
									InputStream is = _context.getAssets().open(name + ".js");
									// A copied asset is recorded as version 1, so a later start
									// with a higher config version and mustDownload will download
									// it.
									saveJavaScript(name, MMFile.asString(is), 1);
									is.close();
								} catch(Exception e2){
								}
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// When no download was started, the delegate is told at once; otherwise the last
			// download callback does it.
			if(_javascripts.isEmpty() && (_delegate != null)) {
				_delegate.scriptsDownloaded();
			}
		} else if(_delegate != null) {
			_delegate.scriptsDownloaded();
		}
	}
	
	public static void reset(Context context) {
		// If start never ran, it runs with no delegate and without downloading, so the handler map
		// exists before iteration.
		if(_handlers == null) {
			MVolveAppCallsManager.start(null, false);
		}
		Iterator<String> it = _handlers.keySet().iterator();
		while(it.hasNext()) {
			String s = it.next();
			// Skips an entry keyed by the manager's own name; every other value is cast to
			// MVolveAppCallsHandler.
			if(s.equals(LIB_CALL_MNG) == false) {
				MVolveAppCallsHandler handler = (MVolveAppCallsHandler)_handlers.get(s);
				handler.reset(context);
			}
		}
	}
	
	public static ArrayList<String> getJSNames(){
		// Returns a fresh list of handler names, which is empty before start.
		ArrayList<String> ls = new ArrayList<String>();
		if(_handlers != null) {
			Iterator<String> it = _handlers.keySet().iterator();
			while(it.hasNext()) {
				String str = it.next();
				ls.add(str);
			}
			return ls;
		} else {
			return ls;
		}
	}
	
	private static int getJavaScriptVersion(String JSName){
		// Defaults to 0 when nothing is stored, so any enabled version counts as newer on first
		// run.
		return MMHybridApplication.getMMHybridApplication().getSharedPreferences(CALL_MNG_PREFS, Context.MODE_PRIVATE).getInt(JSName + "version", 0);
    }
	
    private static void setJavaScriptVersion(String JSName, int versionNb){
    	MMHybridApplication.getMMHybridApplication().getSharedPreferences(CALL_MNG_PREFS, Context.MODE_PRIVATE).edit().putInt(JSName + "version", versionNb).commit();
    }
    
	public static void clearJavaScriptVersionNumber(){
    	// Clears every stored version, so the next start with mustDownload downloads every enabled
    	// script.
    	MMHybridApplication.getMMHybridApplication().getSharedPreferences(CALL_MNG_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
    
	public static String getJavaSriptPath(String JSName){
		// Example: name MVolveAppCallsPush gives <external
		// cache>/MVolveAppCallsManager/MVolveAppCallsPush.js.
		return getDir() + JSName + ".js";
    }
	
	public static String getJavaSriptUrl(String JSName){
		return _url + "/" + JSName + ".js";
    }
	
	private static void saveJavaScript(String name, String js, int version){
		try{
			File f = new File(getJavaSriptPath(name));
			FileOutputStream os = new FileOutputStream(f);
			os.write(js.getBytes());
	    	os.close();
	    	// The version is stored only after the write succeeded; a failed write keeps the old
	    	// version, so the next start retries.
	    	setJavaScriptVersion(name, version);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void downloadJavaScript(final String name, final int version){
		// Added before the request starts, so the completion callbacks always find the name to
		// remove.
		_javascripts.add(name);
		MMASIHTTPManager.get(getJavaSriptUrl(name), new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable e, String response) {
				e.printStackTrace();
				javaScriptRequestFailed(name);
			}
			@Override
			public void onSuccess(String response) {
				javaScriptRequestFinished(name, version, response);
			}
		});
	}
	
	private static void javaScriptRequestFinished(String name, int version, String jsScript){
		saveJavaScript(name, jsScript, version);
		// The last pending script to finish triggers scriptsDownloaded.
		_javascripts.remove(name);
		if(_javascripts.isEmpty() && (_delegate != null)) {
			_delegate.scriptsDownloaded();
		}
	}
	
	private static void javaScriptRequestFailed(String name){
		// A failed download leaves the old file and stored version untouched, and still counts as
		// finished for the pending list.
		_javascripts.remove(name);
		if(_javascripts.isEmpty() && (_delegate != null)) {
			_delegate.scriptsDownloaded();
		}
	}
	
	/*
	 * Others
	 */
	
	public boolean handleCall(String call, MMHybridFragment webActvity, WebView webView){
		MMLog.d(LIB_CALL_MNG, "handleCall: " + call);
		// Example: MVolveAppCallsPush.getToken:5:<encoded JSON> gives category MVolveAppCallsPush,
		// method getToken, callback 5.
		String category = extractCategory(call);
		String method = extractMethod(call);
		String callback = extractCallback(call);
		String[] params = extractParams(call);
		boolean handleCall = false;
		// An empty or unknown category is not dispatched, and the result stays false.
		if(!MMString.isEmpty(category) && _handlers.containsKey(category)){
			MVolveAppCallsHandler handler = (MVolveAppCallsHandler)_handlers.get(category);
			handleCall = handler.handleCall(method, callback, params, webActvity, webView);
		}
		return handleCall;
	}
	
	public void registerCallback(MVolveAppCallsHandler handler, WebView webView, String method, String callback){
		// The callback must be a decimal integer string. Zero or a negative value means no
		// callback and records nothing, and non-numeric text throws NumberFormatException.
		if(Integer.parseInt(callback)>0) {
			if(!_callbacks.containsKey(handler)) _callbacks.put(handler, new HashMap<WebView, HashMap<String,ArrayList<String>>>());
			if(!_callbacks.get(handler).containsKey(webView)) _callbacks.get(handler).put(webView, new HashMap<String,ArrayList<String>>());
			if(!_callbacks.get(handler).get(webView).containsKey(method)) _callbacks.get(handler).get(webView).put(method, new ArrayList<String>());
			// Duplicate ids for the same handler, web view and method are kept once.
			if(!_callbacks.get(handler).get(webView).get(method).contains(callback)) _callbacks.get(handler).get(webView).get(method).add(callback);
		}
	}
	
	public ArrayList<String> getCallBackList(MVolveAppCallsHandler handler, String method){
		ArrayList<String> ls = new ArrayList<String>();
		// Collects the ids for this method across all web views of the handler. If the handler has
		// no entry, the lookup throws and the empty list is returned.
		try{
			for(WebView w : _callbacks.get(handler).keySet()){
				ls.addAll(_callbacks.get(handler).get(w).get(method));
			}
		} catch(Exception e){
		}
		return ls;
	}
	
	public void removeOrphansCallBacks(WebView hidenWebView){
		// Drops every registration tied to that web view, across all handlers.
		for(MVolveAppCallsHandler handler : _callbacks.keySet()){
			_callbacks.get(handler).remove(hidenWebView);
		}
	}
	
	private String extractCategory(String call) {
		// Both substrings use indexes from the full string, so the first dot must come before the
		// first colon.
		return call.substring(0, call.indexOf(":")).substring(0, call.indexOf("."));
	}
	
	private String extractMethod(String call) {
		return call.substring(0, call.indexOf(":")).substring(call.indexOf(".") + 1);
	}
	
	private String extractCallback(String call) {
		// The callback id is the text between the first and second colon.
		String[] data = call.split(":");
		return data[1];
	}
	
	private String[] extractParams(String call) {
		String[] params = null;
		try {
			// Splitting happens before URL decoding, so colons encoded inside the parameters do
			// not split the call. Example: a third part decoding to ["1","a"] gives params
			// {"1","a"}; on decode or JSON failure, params stays null.
			String[] data = call.split(":");
			JSONArray jsonobj = new JSONArray(URLDecoder.decode(data[2], "UTF-8"));
			params = new String[jsonobj.length()];
			for(int i=0; i<jsonobj.length(); i++) {
				params[i] = jsonobj.getString(i);
			}
			return params;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	
}
