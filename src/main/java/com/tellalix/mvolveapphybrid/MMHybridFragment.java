/*
 * Shows a hybrid web page inside a fragment using two WebViews in a ViewSwitcher, so a new page
 * can be loaded into the hidden view and then animated in. loadUrl shows a loading overlay and
 * asks the page provider for the html; the provider's callback writes that html into the visible
 * or hidden WebView, and onPageFinished then updates the history list and index, hides the overlay
 * and swaps the views when an animation is pending. Links go through isUrlIntercepted, which sends
 * action, media, external and file urls to intents, downloads or the browser instead of the
 * WebView, while urls with the calls-manager prefix go to MVolveAppCallsManager. History, its
 * index, the last home tab and the menu state are saved in the instance bundle and restored in
 * onCreate. Downloads use DownloadManager, or on older systems an in-memory HTTP fetch that is
 * then written to public storage.
 */
package com.tellalix.mvolveapphybrid;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMBenchMark;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMDialogBuilder;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveapphybrid.MMHybridActivity.WebViewAnimation;
import com.tellalix.mvolveapphybrid.MMWebPageProvider.MMWebPageRequestInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.nodes.Element;

public class MMHybridFragment extends Fragment{

	/**
	 * Start url, resolved in onCreate in rising priority from the home url, tab 0, the launching
	 * intent action, the fragment arguments and the saved state. Relaunch urls reload it directly.
	 */
	private String _url = null;
	
	private WebView _webview = null;
	/**
	 * Bundle keys under which onSaveInstanceState stores the history list, its index, and the last
	 * home tab url and index; onCreate reads them back.
	 */
	public final static String HISTORIC = "HISTORIC";
	public final static String HISTORICINDEX = "HISTORIC_IND";
	public final static String LASTHOME = "LAST_HOME";
	public final static String LASTHOMEINDEX = "LAST_HOME_IND";
	private final static String IS_MENU_HIDDEN_CONFIG = "ismenuhiddenbyconfigfile";
	public final static String ITEMID = "ITEMID";
  private final static String IS_MENU_HIDDEN = "ismenuhidden";
	/**
	 * Index of the configured tab whose url equals _url, or -1 when no tab matches; it selects the
	 * tab bar visibility and the loading view type.
	 */
	private int _menuItemId = -1;
  private boolean _isMenuHiddenByConfigFile = false;

  /**
   * True from startLoading until stopLoading. onPageFinished records history and swaps views only
   * when it was set, and isUrlIntercepted sends external urls to the browser only while it is
   * false.
   */
  private boolean _loading = false;
  
  private RelativeLayout _layout = null;

	/**
	 * Built when the fragment is constructed, with the localized quit text; it is only handed out
	 * through getToast.
	 */
	private Toast toast = Toast.makeText(MMApplication.getMMApplicationContext(), MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridQuit", ""), Toast.LENGTH_SHORT);
	
	/**
	 * Transition for the page being loaded. When isWithoutAnimation is true, the html goes into
	 * the visible view; otherwise it goes into the hidden one and onPageFinished swaps the two. It
	 * is reset to a new default after each finished page.
	 */
	private WebViewAnimation _currentAnim = new WebViewAnimation();	
	
	/**
	 * Urls with a download in progress. download ignores a url already listed here, and the url is
	 * removed when the download succeeds or fails.
	 */
	private ArrayList<String> _currentDLs = new ArrayList<String>();

	/**
	 * Notification ids passed to notify and cancel for the download progress, failure and
	 * completion notices.
	 */
	private final static int APK_DOWNLOAD_BEGAN = 453;
	private final static int APK_DOWNLOAD_FAILED = 453;
	private final static int APK_DOWNLOAD_SUCCEED = 453;
	
	private MVolveAppCallsManager _callMng;
	private MMWebPageProvider _webPageProvider;

	/**
	 * The switcher holds _webview1 at index 0 and _webview2 at index 1; _visibleWebView points at
	 * the one shown, and getHidenWebView returns the other.
	 */
	private ViewSwitcher _switcher;
	
	private WebView _visibleWebView;
	private WebView _webview1;
	private WebView _webview2;

	View currentweb;
	View newWeb;
	
	public final static String DEFAULT_NODATAVIEW = "nodata";
  /**
   * Url prefix, compared case-insensitively, that marks a call from page script to the native
   * calls manager; the text after the first colon is the call id, so "mvolveappcallsmanager:42"
   * yields "42".
   */
  private final static String MMHYBRID_LIB_CALL_START = "MVolveAppCallsManager";
  
  /**
   * Visited pages, each with the animation used to reach it. _historyIndex points at the current
   * entry and is -1 when there is none; entries past the index are dropped when a new forward page
   * finishes.
   */
  private ArrayList<Pair> _history = new ArrayList<Pair>();
	private int _historyIndex = -1;

  /**
   * Base url passed to loadDataWithBaseURL so relative links in provider html resolve. It is set
   * from the configuration in onCreate, from http urls in loadUrl, and from the request url of
   * each finished request.
   */
  private String baseurl="";

  /**
   * First half of the no-data page; its two %s take the background and text colours.
   * getNoDataViewContent puts an image tag between this and RELAUNCH_HTMLP2, whose %s takes the
   * reconnect message.
   */
  private final static String RELAUNCH_HTMLP1 = "<html>" + "<head>" + "<style type=\"text/css\">" + "body {background-color:%s}" + " p,h2 {color:%s;text-align:center;}" + "</style>" + "</head>" + "<body>" + "</p><p></p><p></br>";

  private final static String RELAUNCH_HTMLP2 = "</br></br></br>" + "<h2>%s</h2></p><p></p>" + "</body>" + "</html>";

  
  /**
   * Held in a field so the anonymous scanner client can reach it to scan the file and then
   * disconnect.
   */
  private MediaScannerConnection msc;
  
  
  /**
   * Callback given to the page provider on every loadUrl; it puts the fetched html, or the no-data
   * page, into a WebView.
   */
  private MMWebPageRequestInterface resp = new MMWebPageRequestInterface() {

		@Override
		public void MMWebPageRequestDidFinish(String url, String html) {
			// The finished request's url becomes the base url, so relative links in the returned
			// html resolve against it.
			baseurl = url;
		  WebView webview = null;
			// The first page has nothing to animate away from, so it goes into the visible view.
			// Later animated loads go into the hidden view, and onPageFinished brings that view
			// in.
			if (_history.isEmpty()) {
				webview = getVisibleWebView();
			} else {
				if (!(_currentAnim.isWithoutAnimation())) {
					webview = getHidenWebView();
				} else {
					webview = getVisibleWebView();
				}
			}
			
			String newHTML = null;
			// Optional hook: the application may rewrite the html through a 'willShowHtml' method
			try {
				// Signature of the optional hook: url, html and hosting activity. A reflection
				// failure is only logged, and the provider html is used unchanged.
				Class<?> cls[] = new Class[] { String.class, String.class,
						MMHybridActivity.class };
				MMApplication application = MMApplication.getMMApplication();
				if (MMReflection.methodExists(application, "willShowHtml")) {
					newHTML = (String) MMReflection.invoke(application, "willShowHtml", cls, url,html, (MMHybridActivity) getActivity());
				}
			} catch (Exception e) {
				MMLog.d("MMHybridActivity", "willShowHtml not found", e);
			}

			// A null or empty hook result falls back to the provider html.
			webview.loadDataWithBaseURL(baseurl,
					MMString.isEmpty(newHTML) ? html : newHTML, "text/html", "UTF-8", null);
		}

		@Override
		public void MMWebPageRequestDidFail(String error) {
			MMLog.d("", "MMWebPageRequestDidFail: " + error);
			// Counts the no-data page as a forward navigation, so onPageFinished pushes it onto
			// history instead of stepping the index back.
			isAForwardRequest = true; 
			MMLog.d("", getNoDataViewContent());
			WebView w = null;
			if (!(_currentAnim.isWithoutAnimation())) {
				w = getHidenWebView();
			} else {
				w = getVisibleWebView();
			}
			// Picks the target view the same way a successful page does, so the no-data page
			// animates in like one.
			w.loadDataWithBaseURL("", getNoDataViewContent(), "text/html", "UTF-8", "");
		}

		@Override
		public boolean mustParseLinks() {
			return MMHybridApplication.getMMHybridApplication().mustParseLinks();
		}
		@Override
		public boolean mustPreloadLink(Element link) {
			return MMHybridApplication.getMMHybridApplication().mustPreloadLink(link);
		}
	};

	/**
	 * Console output and alerts are only logged. Returning true from onJsAlert marks the alert as
	 * handled, so no system dialog appears.
	 */
	private final WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			MMLog.d("", "onConsoleMessage: " + cm.message() + " [" + cm.sourceId() + "(" + cm.lineNumber() + ")]");
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			MMLog.d("", "onJsAlert: " + message);
			return true;
		}
	};
	private final WebViewClient webviewClient = new WebViewClient() {
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A load error pushes an entry with an empty url and a default animation, then shows
			// the no-data page in the visible view.
			_history.add(new Pair("", new WebViewAnimation()));
			WebView w = getVisibleWebView();
			w.loadDataWithBaseURL("", getNoDataViewContent(), "text/html", "UTF-8", "");
			MMLog.e("", "onReceivedError [" + errorCode + "] " + description);
		}
		
		
		@Override
		public void onLoadResource(WebView view, String url) {
			MMLog.e("", "onLoadResource " + url);
			if (url.toLowerCase(Locale.getDefault()).startsWith(MMHYBRID_LIB_CALL_START.toLowerCase(Locale.getDefault())))
			{
				MMLog.d("", "HYBRID CALL:" + url);
				String callID = url.substring(url.indexOf(":") + 1);
				_callMng.handleCall(callID, MMHybridFragment.this, view);
			} else if ((!url.startsWith("file:")) && (!url.endsWith("png")) && (!url.endsWith("jpg")) && (!url.endsWith("css")) && (!url.endsWith("js")) && (!url.contains("google-analytics"))) {
				if (MMHybridFragment.this.isUrlIntercepted(url)) {
					view.stopLoading();
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		  // The application gets the first chance; if it handles the url, nothing else runs.
		  if (MMHybridApplication.getMMHybridApplication().shouldOverrideUrlLoading(MMHybridFragment.this, view, url)) {
         return true;
		  }
		  
			if (url.toLowerCase(Locale.getDefault()).startsWith(MMHYBRID_LIB_CALL_START.toLowerCase(Locale.getDefault()))) {
				String callID = url.substring(url.indexOf(":") + 1);
				_callMng.handleCall(callID, MMHybridFragment.this, view);
			} else if(!isUrlIntercepted(url)) {
        loadUrl(url,true);	  
			}
			// Always true, so the WebView never navigates by itself: urls that are not intercepted
			// go through loadUrl and the provider, which deliver html through loadDataWithBaseURL.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			MMLog.e("", "onPageFinished " + url);
			MMBenchMark.stopTracking("DisplayPage");
			// Urls containing a media or package extension anywhere go to isUrlIntercepted, and
			// history is not touched.
			if(url.contains(".mp3")||url.contains(".dm")||url.contains(".jad")||url.contains(".apk")||url.contains(".jpg")){
			  isUrlIntercepted(url);
			}
			else if(url.contains("music4u.eu-imimobile"))return;
			else {
				super.onPageFinished(view, url);
				if(isAForwardRequest){
					// For a forward navigation, entries after the current index are dropped first:
					// history [A,B,C] at index 0 becomes [A], and the new page is then appended at
					// index 1.
					while (_history.size() > (_historyIndex+1)) {
						_history.remove(_historyIndex+1);
					}
					// Only a page loaded while _loading is set is recorded; a page that finishes
					// with no load pending leaves history unchanged.
					if(_loading){
						_history.add(new Pair(url, _currentAnim));
						_historyIndex++;
					}
				}else{
					// A back navigation only steps the index down, because goBack already loaded
					// the earlier entry.
					_historyIndex--;
				}
				
				// stopLoading clears _loading, so its value is kept first to decide whether the
				// reset and the view swap are due.
				boolean wasLoading = _loading;
				stopLoading();
				if (wasLoading) {
					// Runs before the swap, so orphan callbacks are checked against the WebView
					// that was visible during the load.
					MVolveAppCallsManager.reset(getActivity());
					_callMng.removeOrphansCallBacks(MMHybridFragment.this.getVisibleWebView());
					if (!(_currentAnim.isWithoutAnimation())) {   // WITH TRANSITION
						if((!(_history.isEmpty()))){			      	
              // Forward plays the normal animations and back plays the Back variants. Both call
              // showNext, which with two children toggles between them.
              if (isAForwardRequest == true) {
						    nextView();
              } else {
                previousView();
              }
	      }
					}
				} 
				// Restores the defaults, so the next navigation counts as forward with no
				// animation unless goBack or loadUrlWithAnimation set otherwise.
				isAForwardRequest = true;
				_currentAnim = new WebViewAnimation();
			}

		}

	};

	
	
	/**
	 * Receives the local path of the saved file on success, or a failure notice.
	 */
	public interface downloadInterface
	{
		public void Suceed(String ioFileLocalPath);
		public void Failed();
	}

	/**
	 * A url already in _currentDLs is ignored. From Gingerbread on, the system DownloadManager
	 * writes the file into the public folder under a free name, and a receiver for completion
	 * broadcasts reports the result. Older systems show a progress notification, fetch the whole
	 * body into memory, then write it.
	 */
	private void download(final Context ctx, final String url, final String environmentFolder, final downloadInterface delegate)
	{
		if(_currentDLs.contains(url) == false){
			_currentDLs.add(url);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
			{
				String downloadPath;
				
				final DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				// The target is the public folder plus the url's last segment; filePresentTest
				// adds a "(n)" suffix when that name is taken.
				downloadPath = Environment.getExternalStoragePublicDirectory(environmentFolder) + "/"+getFileName(url) ;
				final String fileNameafterChecking = filePresentTest(downloadPath,0);
				Request r = new Request(Uri.parse(url));
				r.setDestinationInExternalPublicDir(environmentFolder, getFileName(fileNameafterChecking));
				// A one-element array lets the receiver, which is created first, read the id
				// assigned by enqueue later. The receiver is registered before enqueue, so a fast
				// completion is still caught.
				final long[] downID = { -1 };
				
				BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
						// Every download's end is broadcast: only this one's is answered
						if (downloadId != downID[0]) return;
						// The receiver unregisters on its first matching broadcast, so it answers
						// only once.
						ctx.unregisterReceiver(this);
						Query query = new Query();
						query.setFilterById(downloadId);
						Cursor c = dm.query(query);
						
						// Only failure and success end the download; any other status leaves the
						// url in _currentDLs.
						if (c.moveToFirst()) {
						    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						    switch (c.getInt(columnIndex)) {
						    case DownloadManager.STATUS_FAILED:{
						    	_currentDLs.remove(url);
						        delegate.Failed();
						    }
						    break;
						    case DownloadManager.STATUS_SUCCESSFUL:{
						    	_currentDLs.remove(url);
						    	delegate.Suceed(fileNameafterChecking);
                }
						    break;
						    case DownloadManager.STATUS_PAUSED:
						    case DownloadManager.STATUS_PENDING:
						    case DownloadManager.STATUS_RUNNING:
						    default:{}
						    break;
						    }
						}
						c.close();
					}
					
				};
				
				ctx.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				downID[0] = dm.enqueue(r);
				MMLog.d("", "debut dl de "+downID[0]);
			}
			else
			{
				final NotificationManager nm = (NotificationManager) this.getActivity().getSystemService(Service.NOTIFICATION_SERVICE);
				// Clears all of this app's notifications before showing progress, including an
				// earlier failure notice.
				nm.cancelAll(); // cancel all previous download problems notifications
				Notification notif = new Notification(android.R.drawable.stat_sys_download, MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadinprogress", ""), System.currentTimeMillis());
				PendingIntent contentIntent = PendingIntent.getActivity(this.getActivity(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				notif.setLatestEventInfo(this.getActivity(), MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadinprogress", ""), MMApplication.getMMApplicationName(), contentIntent);
				nm.notify(APK_DOWNLOAD_BEGAN, notif);
				MMASIHTTPManager.get(url, new BinaryHttpResponseHandler(){
					@Override
					public void onFailure(Throwable error, byte[] binaryData){
						_currentDLs.remove(url);		
						delegate.Failed();
					}
					@Override
					public void onSuccess(byte[] bytes){
						_currentDLs.remove(url);
						String downloadPath;
						// The free name is worked out again after the bytes arrive, because other
						// files may have appeared during the fetch.
						downloadPath = Environment.getExternalStoragePublicDirectory(environmentFolder) + "/"+ getFileName(url) ;
						String fileNameafterChecking = filePresentTest(downloadPath,0);
						File ioFile = Environment.getExternalStoragePublicDirectory(environmentFolder);
						try {
							ioFile.mkdirs();
							ioFile = new File(ioFile+ "/"+ getFileName(fileNameafterChecking));
							ioFile.createNewFile();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						FileOutputStream stream = null;
						try {
							stream = new FileOutputStream(ioFile);
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
						try {
							stream.write(bytes);
							stream.close();
							// The progress notice is cleared only after the bytes are written and
							// the stream is closed.
							nm.cancelAll();
							delegate.Suceed(fileNameafterChecking);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}	
				});
			}
		}
	}
	/**
	 * Text after the last slash, or the whole string when there is no slash; "a/b/c.pdf" gives
	 * "c.pdf".
	 */
	private String getFileName(String path){
		return path.substring(path.lastIndexOf("/")+1);
	}
	
	/**
	 * This method will recursively check for existence of a given file and then rename it if it already exist
	 */
	private String filePresentTest(String path, int i)
	{
		// The extension is taken only when a dot falls within the last four characters, so "x.pdf"
		// gives ".pdf" but "x.jpeg" gives no extension.
		String ext=""; 
		if(path.substring(path.length()-4).contains(".")){
			ext = path.substring((path.lastIndexOf(".")));
		}
		// With i at 0 the plain path is tested; each later call tests name(i)ext and recurses with
		// i+1 while that file exists. For example, if "/d/song.mp3" and "/d/song(1).mp3" both
		// exist, the result is "/d/song(2).mp3".
		if(i==0){
			if(new File(path).exists()){
		 	path = filePresentTest(path, i+1);
			}
		}else{
			if (new File(path.replace(ext, "")+"("+i+")"+ext).exists()){
				path = filePresentTest(path, i+1);
			}else {
				path=path.replace(ext, "");
				path = path+"("+i+")"+ext;
			}
		}
			return path;
	}
	
	/**
	 * Used for both .apk and .jad urls. On success the saved file is opened with the
	 * package-archive type, which starts the system installer.
	 */
	private void downloadAPKFile(final String url){
		download(getActivity(), url, Environment.DIRECTORY_DOWNLOADS, new downloadInterface(){

			@Override
			public void Suceed(String ioFileLocalPath) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(ioFileLocalPath)), "application/vnd.android.package-archive");
				MMHybridFragment.this.startActivity(intent);				
			}

			@Override
			public void Failed() {
				showDownloadFailedNotif(MMHybridFragment.this.getActivity());			
			}});	
	}
	
	/**
	 * Saves into Downloads, then calls openBinaryFile with the original url, which finds the file
	 * in Downloads by its last segment.
	 */
	private void downloadDocFile(final String url){
		download(getActivity(), url, Environment.DIRECTORY_DOWNLOADS, new downloadInterface(){
			@Override
			public void Suceed(String ioFileLocalPath) {
				openBinaryFile(url);
			}
			@Override
			public void Failed() {
				showDownloadFailedNotif(getActivity());
			}});
	}
	
	/**
	 * Nothing is written here: the url is handed to a new WebView that is never added to a layout.
	 */
	private void downloadMusic(String url){
		  // Loads the url in a detached WebView
		  WebView w = new WebView(getActivity()); 
		  w.loadUrl(url); 
	}
	
	
	private void downloadWallPaper(final String url){
		download(getActivity(), url, Environment.DIRECTORY_PICTURES, new downloadInterface(){

			@Override
			public void Suceed(final String filePath) {
			  showDownloadCompletedNotif(getActivity(), filePath, "image/*");
			  
			  
			  msc = new MediaScannerConnection(getActivity(), 
			      new MediaScannerConnectionClient() {

			        @Override
	              public void onMediaScannerConnected() {
			          msc.scanFile(filePath, null);
	              }

	              @Override
	              public void onScanCompleted(String path, Uri uri) {
                  msc.disconnect();
	              }
           });
			  
			   msc.connect();
			}

			@Override
			public void Failed() {
				showDownloadFailedNotif(getActivity());			
			}});	
	}
	
	
	/**
	 * Any earlier failure notice is cancelled before the new one is posted. Auto-cancel removes it
	 * when tapped, and its content intent is an empty Intent.
	 */
	private void showDownloadFailedNotif(Context ctx){
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Service.NOTIFICATION_SERVICE);
		nm.cancel(APK_DOWNLOAD_FAILED);
		Notification error = new Notification(android.R.drawable.stat_sys_download_done, MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadfailed", ""), System.currentTimeMillis());
		PendingIntent contentIntent2 = PendingIntent.getActivity(getActivity(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		error.setLatestEventInfo(getActivity(), MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadfailed", ""), MMApplication.getMMApplicationName(), contentIntent2);
		error.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(APK_DOWNLOAD_FAILED, error);
	}
	
	/**
	 * Tapping the notice opens the file with the given MIME type, and auto-cancel then removes it.
	 */
	private void showDownloadCompletedNotif(Context ctx, String filePath, String DataType){
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Service.NOTIFICATION_SERVICE);
		
		Notification notif = new Notification(android.R.drawable.stat_sys_download_done, MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadfinished", ""), System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), DataType);
		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
		notif.setLatestEventInfo(getActivity(), MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadfinished", ""), MMApplication.getMMApplicationName(), contentIntent);
		nm.notify(APK_DOWNLOAD_SUCCEED, notif);
	}

	protected void openAudio(String url){
		openFile(url, "audio/*");
	}

	/**
	 * Hands the url to whichever activity handles ACTION_VIEW for it.
	 */
	protected void performAction(String url){
		Intent actionIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
		startActivity(actionIntent);
	}

	/**
	 * Picks a source in this order: the page-cache copy of the url's path after the host, then a
	 * file of the same name in public Downloads, then the remote url. It returns false only when
	 * starting the viewer throws, and isUrlIntercepted then falls back to downloadDocFile.
	 */
	protected boolean openBinaryFile(String url){
		boolean success = false;
		// Guessed from the url's file name, so it is null for an extension the table does not
		// know.
		String Mime = URLConnection.guessContentTypeFromName(url);
		MMLog.e("", "MIMETYPE: "+Mime);
		String hostString = Uri.parse(url).getHost();
		String filePath = url.substring(url.indexOf(hostString) + hostString.length());
		if(new File(MMWebPageCache.getLocalPath(filePath)).exists())
		{
			filePath = "file://" + MMWebPageCache.getLocalPath(filePath);
		}
		else if(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)  + "/" + getFileName(url)).exists())
		{
			filePath = "file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + getFileName(url); 
		}
		else
		{
			filePath = Uri.parse(url).toString();
		}
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(filePath), Mime);
			startActivity(intent);
			success = true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Asks for confirmation first.
	 */
	public void openBrowser(String url) {
    openBrowser(url, true);
	}
	   /**
	    * The runnable opens the url in an external app through ACTION_VIEW and ignores any failure
	    * to start it. With showDialog the dialog's OK button runs it; otherwise it runs at once.
	    */
	   public void openBrowser(final String url, boolean showDialog) {
	    Runnable launchnewBrowser = new Runnable() {

         @Override
         public void run() {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
              startActivity(i);
            } catch (Exception e) { }
         }
      };
	  if(showDialog){
			String message = MMHybridApplication.getMMHybridApplication().getBrowserMessage();
			String ok = MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridOk", "");
			String cancel = MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridCancel", "");
			MMDialogBuilder.createDialog(getActivity(), MMApplication.getMMApplicationName(), message, ok, launchnewBrowser, cancel);
	  }
	  else
	  {
	    launchnewBrowser.run();
	  }
	}
	
	/**
	 * Tries the cached copy of the path after the host, then the cached copy under the full url's
	 * writable path, and falls back to the remote url; the viewer is started with the given type.
	 */
	protected void openFile(String url, String type){
		String hostString = android.net.Uri.parse(url).getHost();
		String filePath = url.substring(url.indexOf(hostString) + hostString.length());
		filePath = MMWebPageCache.getLocalPath(filePath);
		if (new File(filePath).exists()) {
			filePath = "file://"+ filePath;
		}
		else
		{	
			filePath = MMWebPageCache.getLocalPath(MMWebPageCache.writablePath(url));
			if(new File(filePath).exists()) {
				filePath = "file://"+ filePath;
			} else {		
				filePath = Uri.parse(url).toString();
			}
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(filePath), type);
		startActivity(intent);
	}

	protected void openVideo(String url){
		openFile(url, "video/*");
	}
	
	public boolean isLoading() {
	  return _loading;
	}

  /**
   * The retained instance survives configuration changes. When a history is restored, its current
   * entry is removed and the index stepped back, because onViewCreated reloads that url and
   * onPageFinished appends it again: saved [A,B] at 1 becomes [A] at 0, and reloading B restores
   * [A,B] at 1.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
      setRetainInstance(true);
      this._webPageProvider = new MMWebPageProvider(getActivity());
      _callMng = new MVolveAppCallsManager();
      if(savedInstanceState!=null&&savedInstanceState.getSerializable(HISTORIC)!=null){
      	_history = (ArrayList<Pair>)(savedInstanceState.getSerializable(HISTORIC));
      	_historyIndex = savedInstanceState.getInt(HISTORICINDEX);
      	_history.remove(_historyIndex);
      	this._historyIndex--;
      	lastHome = savedInstanceState.getString(LASTHOME);
      	lastHomeIndex = savedInstanceState.getInt(LASTHOMEINDEX);
      	try{
  	    ((MMHybridActivity)getActivity()).setIsMenuHidden(savedInstanceState.getBoolean(IS_MENU_HIDDEN));
        } catch (Exception e) {}
      	_isMenuHiddenByConfigFile = savedInstanceState.getBoolean(IS_MENU_HIDDEN_CONFIG);
      }
      MMHybridApplication application = MMHybridApplication.getMMHybridApplication();
      _url = application.getHomeUrl();
      baseurl = application.getBaseUrl();
      if(_url == null)
      {
        //Get the first one by default
          _url =  application.getMMHybridConfigurationFile().getTabUrl(0);
      }
      
      // An intent action made of the OPEN_NEW_LINK prefix plus a url replaces the start url with
      // the text after the prefix.
      if ((getActivity().getIntent().getAction() != null) && (getActivity().getIntent().getAction().startsWith(MMActivity.OPEN_NEW_LINK))) {
        _url = getActivity().getIntent().getAction().substring(MMActivity.OPEN_NEW_LINK.length());
      }

      // if a bundle was passed from the fragment manager, its state overrides what we set above
      if (getArguments()!=null && getArguments().getString(MMActivity.OPEN_NEW_LINK)!=null)
          _url = getArguments().getString(MMActivity.OPEN_NEW_LINK);
      if(savedInstanceState != null && savedInstanceState.getString(MMActivity.OPEN_NEW_LINK) != null)
          _url = savedInstanceState.getString(MMActivity.OPEN_NEW_LINK);

      // A url that starts with "/" gets the base url in front; other urls are kept as they are.
      _url =  (_url.startsWith("/")?application.getBaseUrl():"") + _url;

      // When several tabs share the url, the last match wins.
      for(int i=0; i<application.getMMHybridConfigurationFile().getTabsCount(); i++){
      	if(application.getMMHybridConfigurationFile().getTabUrl(i).equals(_url))_menuItemId = i;
      }
      // Visibility comes from the configuration for the matched tab (or -1). When hidden, the
      // activity menu is hidden too, and a failed cast is ignored.
      _isMenuHiddenByConfigFile = !(MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().isTabBarVisible(_menuItemId));
      if (_isMenuHiddenByConfigFile) {
        try {
          ((MMHybridActivity)getActivity()).setIsMenuHidden(true);
        } catch (Exception e) {}
      }
      
  }
 
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new switcher and new WebViews are built each time; onViewCreated then loads _url into
    // them.
    return createView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    loadUrl(_url, true);
  }
  
  
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
	  // State is saved only when the index points at an entry. The current url is also stored
	  // under OPEN_NEW_LINK, so onCreate reloads it.
	  if (_historyIndex >= 0 && _history.size() > _historyIndex) {
		  outState.putString(MMActivity.OPEN_NEW_LINK, _history.get(_historyIndex).first);
		  outState.putSerializable(HISTORIC,  _history);
		  outState.putInt(HISTORICINDEX,  _historyIndex);
		  outState.putString(LASTHOME,  lastHome);
		  outState.putInt(LASTHOMEINDEX,  lastHomeIndex);
		  try {
        outState.putBoolean(IS_MENU_HIDDEN, ((MMHybridActivity)getActivity()).getIsMenuHidden());
      } catch (Exception e) {}
		  outState.putBoolean(IS_MENU_HIDDEN_CONFIG, _isMenuHiddenByConfigFile);
	  }
    super.onSaveInstanceState(outState);
  }
  
  /**
   * The menu methods here reach the activity by cast and ignore the exception when it is not an
   * MMHybridActivity; isMenuHidden then reports false.
   */
  public void disableMenu() {
    try {
      ((MMHybridActivity)getActivity()).setIsMenuHidden(true);
    } catch (Exception e) {}
  }
  
  public void enableMenu() {
    try {
      ((MMHybridActivity)getActivity()).setIsMenuHidden(false);
    } catch (Exception e) {}
  }
  
  public boolean isMenuHidden() {
    boolean result = false;
    try {
      result = ((MMHybridActivity)getActivity()).getIsMenuHidden();
    } catch (Exception e) {}
	return result;
  }

  public boolean isMenuHiddenByConfigFile() {
    return _isMenuHiddenByConfigFile;
  }

  /**
   * Items beyond the tab count are ignored. A fragment already registered for the tab url is shown
   * again; otherwise a new one is created with the link in its arguments and registered. The
   * application callback then receives both fragments.
   */
  public void userSelectMenu(int item) {
	 MMHybridApplication application = MMHybridApplication.getMMHybridApplication();
	 if(item<application.getMMHybridConfigurationFile().getTabsCount()){
		String link = application.getMMHybridConfigurationFile().getTabUrl(item);
		MMHybridActivity act = ((MMHybridActivity)getActivity());
		MMHybridFragment frag = act.getFragFromHashMap(link);
		
		if (frag == null){
		  Bundle bundle = new Bundle();
		  bundle.putString(MMActivity.OPEN_NEW_LINK, link);
		  frag = new MMHybridFragment();
		  frag.setArguments(bundle);
		  act.addFragtoHashMap(frag);
		}
		else
	    {
	      act.showFrag(link);
	      
	    }
	    
		MMHybridApplication.getMMHybridApplication().userSelectMenu(item,this,frag);
	 }
  }
  
  private WebView getHidenWebView() {
	  return (_visibleWebView == _webview1?_webview2:_webview1);
  }
  
  @Override
  public void onPause() {
      super.onPause();
      // Stops cookie syncing and drops the handler while the fragment is paused.
      CookieSyncManager.getInstance().stopSync();
      hand = null;
  }
  
  
  /**
   * Both WebViews share the same clients, so either can receive a page. The layout fades in over
   * the configured period.
   */
  protected View createView() {
		MMHybridApplication application = MMHybridApplication.getMMHybridApplication();
		_layout = new RelativeLayout(getActivity());
		_switcher = new ViewSwitcher(getActivity());
		_switcher.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		_switcher.setBackgroundColor(application.getHybridActivityBackgroundColor());
		
		_webview1 = createWebView();
		_webview2 = createWebView();
		_visibleWebView = _webview1;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_switcher.addView(_webview1, 0, params);
		_switcher.addView(_webview2, 1, params);

		Animation animation = new AlphaAnimation(0, 1);
		//Le temps de l'animation
		animation.setDuration(application.getActivityViewFadePeriod());
		_layout.setAnimation(animation);
		_layout.addView(_switcher, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		return _layout;
	}
	
	public WebView getVisibleWebView() {
		return _visibleWebView;
	}
  
  /**
   * Shows the loading overlay when needed. When the url equals a tab url, it records that tab as
   * the last home and logs an analytics event. It then asks the provider for the page, and the
   * result arrives in resp.
   */
  public void loadUrl(String url, boolean useCache) {
	startLoading(url, useCache);
	// Http urls become the new base url; relative and file urls keep the previous base unless it
	// is null.
	if (baseurl == null || url.startsWith("http")) {
		baseurl = url;
	}

    int i=0;
    for(i=0; i<MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabsCount(); i++){
      if(url.equals(MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabUrl(i))){
        lastHome=url;
        lastHomeIndex=i;

        if(MMApplication.getMMApplication().getAnalyticsInfos() != null)
        {
			// The analytics manager is called by class name through reflection, so when it cannot
			// be called the failure is only logged.
			Class<?> cls[] = new Class[] { String.class, HashMap.class };
			try {
				MMReflection.invoke("com.tellalix.mvolveappanalytics.MMAnalyticsManager", "logEvent", cls, MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabName(i), null);
			} catch (Exception e) {
				MMLog.e(this.getClass().getName(), "Unable to log event", e);
			}
        }
      }
    }
	_webPageProvider.getPage(url, getActivity(), resp, useCache);
  }
  
  
  private void setAnimation(WebViewAnimation type){
	this._currentAnim = type;
  }
	
  private boolean isAForwardRequest = true;
  /**
   * Cancels any request still running and does nothing at index 0. Otherwise it loads the previous
   * entry as a back navigation.
   */
  public void goBack() {	
	  _webPageProvider.cancelRequest();
	  if(_historyIndex>0){
		  isAForwardRequest = false;
		  // The entry being left holds the animation that brought it in, and previousView plays
		  // the Back variant of it.
		  _currentAnim = _history.get(_historyIndex).second;
		  if(_historyIndex>0)loadUrl(_history.get(_historyIndex-1).first, true);	 
	  } 
  }

  protected void cancelLoading()
  {
    MMLog.d("MMCachingHybridActivity", "cancelLoading");
	  _webPageProvider.cancelRequest();
	  stopLoading();
  }
  
  /**
   * True only when an earlier entry exists before the current index.
   */
  protected boolean canGoBack() {
    return (_history.size() > 1 && _historyIndex > 0);
  }
  
	protected ViewGroup getRootView() {
		return _layout;
	}
	
	public MVolveAppCallsManager getCallMng() {
		return _callMng;
	}

    /**
     * Builds the no-data page, with an image for the current orientation when one is configured.
     * An http image uses its cached copy; if no width can be read from it, the bundled drawable is
     * used instead.
     */
    public String getNoDataViewContent() {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		MMHybridConfigurationFile conf = app.getMMHybridConfigurationFile();
		String backCol = conf.getNoDataViewBackgroundColor();
		String txtcolor = conf.getNoDataViewTextColor();
		String imgcode = "";
		String url;
		if (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			url = conf.getNodataViewLandscapeUrl();
		} else {
			url = conf.getNodataViewPortraitUrl();
		}
		if (!MMString.isEmpty(url)) {
			String path = "";
			int width = 0;
			if (url.contains("http")) {
				path = MMWebPageCache.getLocalPath(MMWebPageCache.writablePath(url));
				try {
					width = BitmapFactory.decodeFile(path).getWidth();
				}catch(Exception e) {}
			}
			if (width == 0) {
				path =  "/android_res/drawable/"+DEFAULT_NODATAVIEW+".png";
				int pathId = getResources().getIdentifier(DEFAULT_NODATAVIEW,"drawable", MMHybridApplication.getMMApplicationPackageName());
				try {
					width = BitmapFactory.decodeResource(getResources(), pathId).getWidth();
				}catch(Exception e) {}
			}
			// The image is shrunk by the density ratio: a density of 320 against DENSITY_DEFAULT
			// 160 gives 2, so a 480 px image is drawn 240 px wide.
			double screenRatio = MMDevice.getScreenDensityValue()/DisplayMetrics.DENSITY_DEFAULT;
			width = (int) (width/screenRatio);
 		    imgcode = String.format("<img src =\"%s\" alt=\" \" width="+width+"px/>","file://"+path);
		}

		return String.format(RELAUNCH_HTMLP1 + imgcode + RELAUNCH_HTMLP2, backCol, txtcolor, app.getReconnectMessage());
	}

    /**
     * Drawing cache is enabled for both views before the forward animations play. Since the
     * switcher has two children, showNext toggles between them, and the visible pointer flips to
     * match.
     */
    private void nextView(){
      _webview1.setDrawingCacheEnabled(true);
	  _webview2.setDrawingCacheEnabled(true);
	  _switcher.setInAnimation(_currentAnim.getInAnimation());
	  _switcher.setOutAnimation(_currentAnim.getOutAnimation());
	  _switcher.showNext();
      _visibleWebView = getHidenWebView();
    }
  
  private void previousView(){
    _switcher.setInAnimation(_currentAnim.getInAnimationBack());
    _switcher.setOutAnimation(_currentAnim.getOutAnimationBack());
    _switcher.showNext();
    _visibleWebView = getHidenWebView();
  }
  
  public Toast getToast(){
	return toast;
  }
  
  /**
   * Removes the current entry, reloads it while bypassing the cache, and steps the index back so
   * onPageFinished re-adds it at the same place: [A,B] at 1 becomes [A] at 0, then [A,B] at 1
   * again.
   */
  public void refresh(){
	if (_historyIndex >= 0 && _history.size() > _historyIndex) {
		String url = _history.remove(_historyIndex).first;
		loadUrl(url, false);
		_historyIndex--;
	}
  }
  /**
   * The cache-delay and timeout setters below pass their values straight to the page provider.
   */
  public void changeExpirationDelay(String delay) {
  	_webPageProvider.changeCacheExpirationDelay(delay);
  }
  public void changeDefaultExpirationDelay(String newdelay) {
  	_webPageProvider.changeDefaultCacheExpirationDelay(newdelay);
  }
	public void setTimeOut(int time) {
		_webPageProvider.setTimeOut(time);
	}
	public void setDefaultTimeOut(int time) {
		_webPageProvider.setDefaultTimeOut(time);
	}
  /**
   * Loads the last tab url when one was recorded; otherwise the home url, and tab 0 when no home
   * url is configured.
   */
  public void goHome(){
    if (lastHome==null){
    	String url = MMHybridApplication.getMMHybridApplication().getHomeUrl();
    	lastHomeIndex = -1;
    	if(url==null){	    		
    		url = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabUrl(0);
    		lastHomeIndex = 0;
    	}
    	loadUrl(url, true);
    }
    else loadUrl(lastHome,true);
  }
 
  public void clearCache(){

	 _webPageProvider.clearCache();
  }
  
  /**
   * Urls ending in .mp4, .pdf, .doc or .png are streamed into the page cache by BigFileDownloader
   * and registered with MMWebPageCache, and the caller's delegate gets the outcome. Any other url
   * goes through loadUrl.
   */
  public void loadUrlAndNotDisplay(final String url,final MMWebPageRequestInterface mmWebPageRequestInterface){
	 if(url.endsWith(".mp4")||url.endsWith(".pdf")||url.endsWith(".doc")||url.endsWith(".png")){
		 new BigFileDownloader(url, MMWebPageCache.getLocalPath(MMWebPageCache.writablePath(url)), new MMWebPageRequestInterface() {				
			@Override
			public void MMWebPageRequestDidFinish(String url, String html) {
			 MMWebPageCache.addFile(MMWebPageCache.writablePath(url));
			 mmWebPageRequestInterface.MMWebPageRequestDidFinish(url, html);
			}
				
			@Override
			public void MMWebPageRequestDidFail(String error) {
			 mmWebPageRequestInterface.MMWebPageRequestDidFail(error);
			}

			@Override
			public boolean mustParseLinks() {
				return MMHybridApplication.getMMHybridApplication().mustParseLinks();
			}
			@Override
			public boolean mustPreloadLink(Element link) {
				return MMHybridApplication.getMMHybridApplication().mustPreloadLink(link);
			}
		}).execute(0);
	 } else
	 loadUrl(url, true);
  }
  
  
  public boolean isCached(String link){
	  return _webPageProvider.isCacheContaining(link);
  }
  
  
  /**
   * This function allows to load WebView with specific animation on it
   * @param url the url to load
   * @param anim the animation type
   * @param duration the animation duration
   * @param curve the animation curve
   */
  public void loadUrlWithAnimation(String url, String anim,String duration,String curve){

	// The three strings are parsed with Integer.valueOf, so a non-numeric value throws
	// NumberFormatException before anything loads.
	setAnimation(new WebViewAnimation(Integer.valueOf(anim), Integer.valueOf(duration), Integer.valueOf(curve)));
	loadUrl(url, true);
  }
  
  /**
   * Loads the next entry as a forward request, so onPageFinished trims and appends: [A,B,C] at 0
   * becomes [A], and B is added at index 1.
   */
  public void forward(){
	if(_historyIndex < _history.size()-1){
		loadUrl(_history.get(_historyIndex + 1).first, true);
	}
  }
  /**
   * Url and index of the last tab page loaded by loadUrl; both are saved in the instance bundle.
   */
  private String lastHome=null;
  private int lastHomeIndex=-1;
  /**
   * Clears history so the home page becomes the first entry. It loads the recorded tab by index,
   * or the home url when no tab was recorded.
   */
  public void loadLastHome() {	  
	  _historyIndex=-1;
	  _history.clear();
	  	if (this.lastHome==null||this.lastHomeIndex==-1)
			loadUrl(MMHybridApplication.getMMHybridApplication().getHomeUrl(),true);
		else
			loadUrl(MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabUrl(this.lastHomeIndex),true);
	}	

  public void clearAllTheCache() {
    _webPageProvider.clearCache();
  }
  
  /**
   * Checks the url against each category in order, and only the first match is handled. It returns
   * false when nothing matched, so the caller loads the url in the WebView. A relaunch url reloads
   * _url directly in the visible WebView, without the provider.
   */
  protected boolean isUrlIntercepted(String url)
  {
    boolean intercepted = true;
	MMHybridApplication application = MMHybridApplication.getMMHybridApplication();
    if(application.isActionUrl(url))
    {
      performAction(url);
    }
    else if(application.isAudioUrl(url))
    {
      downloadMusic(url);
    }
    else if(application.isVideoUrl(url))
    {
      openVideo(url);
    }
    else if(application.isRelaunchUrl(url))
		{
			getVisibleWebView().loadUrl(_url);
		}
    else if(_loading == false && application.isExternalUrl(url))
    {
      openBrowser(url);
    }
    else if(url.endsWith(".jpg"))
    {
      downloadWallPaper(url);
    }
    else if(url.endsWith(".apk") || url.endsWith(".jad"))
    {
      downloadAPKFile(url);
    }
    else if(url.endsWith(".png") || url.endsWith(".doc") || url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".ppt"))
    {
      // Tries to open the file first and downloads it only when no viewer could be started.
      if(!openBinaryFile(url))downloadDocFile(url);
    }
    else
    {
      intercepted = false;
    }
    return intercepted;
  }

	/**
	 * Both WebViews get the shared clients, with JavaScript enabled and allowed to open windows.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected WebView createWebView() {
		WebView webview = new WebView(getActivity());
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.setWebChromeClient(webChromeClient);
		webview.setWebViewClient(webviewClient);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setBackgroundColor(MMHybridApplication.getMMHybridApplication().getWebViewBackgroundColor());
	
		return webview;
	}
	
	/**
	 * Streams the url to a file in 8 KB chunks on a background thread, creating parent folders
	 * first. onPostExecute, on the UI thread, reports to the delegate with empty html, or with the
	 * exception message ("Download failed" when the exception has none).
	 */
	public static class BigFileDownloader extends AsyncTask<Integer, Void, Boolean> {

		private String _url;
		private String _filePath;
		private String _error;
		private MMWebPageRequestInterface _delegate = null;
		
		public BigFileDownloader(String url, String filePath, MMWebPageRequestInterface delegate) {
			this._url = url;
			this._filePath = filePath;
			this._delegate = delegate;
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				InputStream is = new URL(this._url).openStream();
				File f = new File(_filePath);
				f.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(f);
				byte[] bytes = new byte[8192];
		        int count;
		        while ((count = is.read(bytes, 0, 8192)) != -1) {
		            os.write(bytes, 0, count);
		        }
		        is.close();
		        os.close();
		        return true;
			} catch(Exception ex) {
				this._error = ex.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result.booleanValue()) {
				this._delegate.MMWebPageRequestDidFinish(this._url, "");
			} else {
				this._delegate.MMWebPageRequestDidFail(this._error==null?"Download failed":this._error);
			}
		}

	}

	
	/**
	 * Always marks loading, but shows the overlay only when the cache is bypassed or the cached
	 * copy has expired; fresh cached pages load without it.
	 */
	protected void startLoading(String url, boolean useCache)
	{
		_loading = true;
		if(!useCache || _webPageProvider.isExpired(url))
		{
			MMHybridActivityView.startActivityForViewGroup(getRootView(), MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridLoading", ""), MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabActivityType(_menuItemId), getActivity(), MMCache.getPermanentImage("splashscreen_content", "splashscreen_content"));
		}
		
	}
  
  
	/**
	 * Clears the flag and removes the overlay from the root layout.
	 */
	protected void stopLoading()
	{
		_loading = false;
		MMHybridActivityView.stopActivityForViewGroup(getRootView());
	}



  /**
   * History entry of url and animation; it is serializable so the whole history list can go into
   * the instance bundle.
   */
  public static class Pair implements Serializable{
    public final String first;
    public final WebViewAnimation second;
    private static final long serialVersionUID=-8567207646353322725L;

    public Pair(final String first, final WebViewAnimation second) {
        this.first = first;
        this.second = second;
    }
  }
 
  Handler hand = new Handler();

  @Override
  public boolean onOptionsItemSelected(MenuItem item){
	  userSelectMenu(item.getItemId());
	  return true;
  }

  public int getMenuItemId() {
	return _menuItemId;
  }
}
