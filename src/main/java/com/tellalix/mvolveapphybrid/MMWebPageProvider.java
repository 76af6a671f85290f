package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMBenchMark;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeVisitor;

public class MMWebPageProvider {

	private Context _context;
	private static int _defaultCacheExpirationDelay = 60;
	private int _cacheExpirationDelay = _defaultCacheExpirationDelay;
	private MainTask dlTask = null;
	
	protected String _hosturl = null;

	private static String DEFAULT_USER_AGENT = MMASIHTTPManager.getSystemUserAgent();
	private static final int PAGE_COMPLETED_CODE = 5347;
	private ArrayList<String> pagedllist = new ArrayList<String>();
	private boolean running = false;
	private int _timeoutDelay = _defaultTimeoutDelay;
	private static int _defaultTimeoutDelay = 15;
	private String _useragent = DEFAULT_USER_AGENT;
	private MMWebPageRequest currentReq;

	//Tags delimiting the resource manifest embedded in the html page
	private static final String MANIFEST_TAG = "hybrid_app_manifest";
	private static final String MANIFEST_TAG_OPEN = "<"+MANIFEST_TAG+">";
	private static final String MANIFEST_TAG_CLOSE = "</"+MANIFEST_TAG+">";

	private ArrayList<Resource> resourcedllist = new ArrayList<Resource>() {

		private static final long serialVersionUID = 1L;

		public boolean contains(Object url) {
			for (Resource rr : this) {
				String uu = rr.getUrl();
				if (MMString.isEmpty(uu)) {
					uu = extractUrl(rr.getElem(), rr.getType());
				}
				if ((!MMString.isEmpty(uu)) && uu.equals(url)) {
					return true;
				}
			}
			return false;

		};
	};

	public MMWebPageProvider(Context context) {
		_context = context;
		try {
			_defaultCacheExpirationDelay = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getCacheExpirationDelay();
		} catch (Exception e) {

		}

		try {
			if (MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTimeOutDelay()>0) {
				_defaultTimeoutDelay=MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTimeOutDelay();
			}
			
		} catch (Exception e) {

		}
		setTimeOut(_defaultTimeoutDelay);
	}

	public interface MMWebPageRequestInterface {
		public void MMWebPageRequestDidFinish(String url, String htmlnoscript);
		public void MMWebPageRequestDidFail(String msg);
		public boolean mustPreloadLink(Element a);
		public boolean mustParseLinks();
	}

	public static class Action {
		public static final int DOWNLOAD = 1;
		public static final int ERASE_AND_DOWNLOAD = 3;

		private int action;

		public Action(int act) {
			action = act;
		}

		public boolean isEraseAndDowloadAction() {
			return action == ERASE_AND_DOWNLOAD;
		}
	}

	/**
	 * Main Function used to get an html page
	 * @param pageurl
	 * @param ctx
	 * @param delegate
	 * @param useCache
	 */
	public void getPage(String pageurl, Context ctx,MMWebPageRequestInterface delegate, boolean useCache) {
		if (pageurl.startsWith("http")) {
			_hosturl = pageurl;
		}
		String external = getExternalLink(pageurl);
		String relative = getRelativeLink(pageurl);
		if (!pagedllist.contains(relative)) {
			if ((useCache&&!MMWebPageCache.isExpired(relative))||!MMReachability.isInternetReachable()) { // on part du principe que la page html est soit tout en cache soit rien
				MMBenchMark.startTracking("RetrieveCachedPage "+pageurl);
				String htmltxt = MMWebPageCache.getPage(relative);
				MMBenchMark.stopTracking("RetrieveCachedPage "+pageurl);
				if (htmltxt != null) {
					MMBenchMark.startTracking("DisplayPage");
					delegate.MMWebPageRequestDidFinish(pageurl, htmltxt);
					pagedllist.remove(relative);
				} else if (MMReachability.isInternetReachable()){
					getPage(external, relative, delegate);
				} else {
					delegate.MMWebPageRequestDidFail("unable to find the html file");
				}
			} else {
				getPage(external, relative, delegate);
			}
		}

	}

	/**
	 * Launch the MainTask with the current request and DOWNLOAD action
	 * @param external
	 * @param relative
	 * @param delegate
	 */
	private void getPage(String external, String relative, MMWebPageRequestInterface delegate) {
		running = true;
		pagedllist.add(relative);
		MMWebPageRequest req = new MMWebPageRequest(external);
		req.setDelegate(delegate);
		Action act = new Action(Action.DOWNLOAD);
		Object[] param = { req, act };
		new MainTask().execute(param);
	}

	/**
	 * Asynchronous task in charge of downloading the html
	 *
	 */
	private class MainTask extends AsyncTask<Object, Integer, Integer> {

		/**The current request to download*/
		private MMWebPageRequest req;
		/**The action to perform*/
		private Action action;
		
		/**
		 * Get the page (from the cache for an ERASE_AND_DOWNLOAD request, from the network otherwise),
		 * then use its manifest if there is one, or else process the content of the html file
		 * to check if external css, js and images files need to be downloaded
		 */
		@Override
		protected Integer doInBackground(Object... params) {
			req = (MMWebPageRequest) params[0];
			action = (Action) params[1];
			currentReq = req;
			try {
				Document doc;
				if (action.isEraseAndDowloadAction()){
					MMBenchMark.startTracking("Get html page");
					// Set Document using the cached version of the page
					String file = MMWebPageCache.getPage(getRelativeLink(req.getUrl()));
					if (file==null)
					{
						return 0;
					}
					doc = Jsoup.parse(file);
					MMBenchMark.stopTracking("Get html page");
				} else {
					String url = req.getUrl();
					MMBenchMark.startTracking("Downloading "+url);
					// Connect to the url using Cookies
					String currentURL = getExternalLink(url);
					boolean useCookies=true;
					try {
						//enable or disable cookies depending of the configuration
						MMApplication app = MMApplication.getMMApplication();
						if (MMReflection.methodExists(app, "isCookiesEnabled")) {
							useCookies = (Boolean) MMReflection.invoke(app, "isCookiesEnabled", MMReflection.noParamsTypes, MMReflection.noParamsObject);
						}
					} catch (Exception e) {
						MMLog.d("MMWebPageProvider", "isCookiesEnabled not found", e);
					}
					if ((_context instanceof MMHybridActivity)) {
						try {
							Class<?>[] types = new Class<?>[] { String.class, MMHybridActivity.class };
							MMApplication app = MMApplication.getMMApplication();
							if (MMReflection.methodExists(app, "willLoadUrl")) {
								currentURL = (String) MMReflection.invoke(app, "willLoadUrl", types, currentURL, _context);
							}
						} catch (Exception e) {
							MMLog.d("MMWebPageProvider", "willLoadUrl not found", e);
						}
					}
					if (MMString.isEmpty(currentURL)) {
						currentURL = getExternalLink(url);
					}
					CookieManager cookiesMng=null;

					//load cookies of CookiesManager
					if (useCookies){
						cookiesMng =CookieManager.getInstance();
					}

					Connection connect;

					if (!useCookies){
						connect = Jsoup.connect(currentURL).timeout(1000*_timeoutDelay).userAgent(_useragent);
					}
					else{
						//set cookies to connect
						connect = setCookies(Jsoup.connect(currentURL).timeout(1000*_timeoutDelay),cookiesMng,currentURL).userAgent(_useragent);
					}

					//we add the headers if there are some in the configurationFile
					addConfigHeaders(connect);

					Connection.Response resp =connect.execute();
					//after first connection reset timeOut
					setTimeOut(_defaultTimeoutDelay);
					if (resp.url().toString().startsWith("http")) {
						_hosturl = resp.url().toString();
					}


					if (useCookies){
						//save response cookies
						saveCookies(resp.cookies(),cookiesMng,currentURL);
					}

					doc = resp.parse();
					req.setDocument(doc);
					MMBenchMark.stopTracking("Downloading "+url);
				}
				ArrayList<ManifestRow> rows = extractManifest(req.getDocument().html());

				if ((rows!=null)) {
					MMBenchMark.startTracking("Processing manifest");
					for (ManifestRow rr : rows) {
						String target = rr.getTarget();
						String url = rr.getUrl();
						if (running&&(!MMString.isEmpty(target)) && (!MMString.isEmpty(url)) && !url.contains("google-analytics") && !resourcedllist.contains(url) && MMWebPageCache.isExpired(url)) {
							resourcedllist.add(new Resource(url, req, target, rr.getExpiration()));
						}
					}
					MMBenchMark.stopTracking("Processing manifest");
				} else {
					MMBenchMark.startTracking("Parsing html file");
					req.getDocument().traverse(new NodeVisitor() {

						@Override
						public void head(Node node, int depth) {
						}

						@Override
						public void tail(Node node, int depth) {
							if (running) {

								String nn = node.nodeName();
								if (nn.equalsIgnoreCase("head")) {
									Element head = (Element) node;
									String content =head.toString();
									String marker = "expirationDelayAfter:";
									int markerIndex =content.indexOf(marker);
									_cacheExpirationDelay = _defaultCacheExpirationDelay;
									try{
										int exp= Integer.parseInt(content.substring(markerIndex+marker.length(), content.indexOf("-->", markerIndex)).trim());
										_cacheExpirationDelay = exp;
									}
									catch(Exception e)
									{

									}	
								} else if (nn.equalsIgnoreCase("img")) {
									Element img = ((Element) node);
									String src = img.attr("src");
									if ((!MMString.isEmpty(src))&&!src.contains("base64")) {
										if (action.isEraseAndDowloadAction()) {
											MMWebPageCache.eraseResource(extractUrl(img, Type.image));
										} else {
											addToDownLoadListIfNeeded(null, req, img, Type.image);
										}
									}

								} else if (nn.equalsIgnoreCase("input")) {
									Element input = ((Element) node);
									String src = input.attr("src");
									String type = input.attr("type");
									if ((!MMString.isEmpty(type)) && type.equalsIgnoreCase("image") && (!MMString.isEmpty(src))) {
										if (action.isEraseAndDowloadAction()) {
											MMWebPageCache.eraseResource(extractUrl(input, Type.image));
										} else {
											addToDownLoadListIfNeeded(null, req, input, Type.image);
										}
									}

								} else if (nn.equalsIgnoreCase("link")) {
									Element link = ((Element) node);
									String type = link.attr("type");
									if ((!MMString.isEmpty(type)) && type.contains("css")) {
										if (link.hasAttr("href")) {
											if (action.isEraseAndDowloadAction()) {
												MMWebPageCache.eraseResource(extractUrl(link, Type.css));
											} else {
												addToDownLoadListIfNeeded(null, req, link, Type.css);
											}
										}
									}
								} else if (nn.equalsIgnoreCase("script")) {
									Element script = ((Element) node);
									String src = script.attr("src");
									if (!MMString.isEmpty(src) && !src.startsWith("file")) {
										if (action.isEraseAndDowloadAction()) {
											MMWebPageCache.eraseResource(extractUrl(script, Type.javascript));
										} else {
											addToDownLoadListIfNeeded(null, req, script, Type.javascript);
										}
									}
								}
							}
						}

					});

					//we parse the links form a we add them to downloadlist
					if (req.getDelegate().mustParseLinks()) {

						for (Element e : doc.getElementsByTag("a")) {
							if (req.getDelegate().mustPreloadLink(e)) {
								if (action.isEraseAndDowloadAction()) {
									MMWebPageCache.eraseResource(extractUrl(e, Type.link));
								} else {
									addToDownLoadListIfNeeded(null, req, e, Type.link);
								}
								Elements scripts= doc.getElementsByTag("script");
								for (Element scriptElem : scripts){
									//if a script contains a reference to the link change it by the cached version
									if (scriptElem.html().contains(e.attr("href"))){
										String url=e.attr("href");
										if (url.startsWith("http")) {
											url = MMWebPageCache.writablePath(url);
										}
										scriptElem.html(scriptElem.html().replace(e.attr("href"),"file://" + MMWebPageCache.getLocalPath(url)));
									}
								}
							}
						}
					}
					MMBenchMark.stopTracking("Parsing html file");
				}
				MMBenchMark.startTracking("Download Resources");
				// With no download pending, no resourceDownloaded will complete the page: onPostExecute does
				if (resourcedllist.isEmpty()) {
					return PAGE_COMPLETED_CODE;
				}
				downloadResources();

			} catch (IOException e) {
				e.printStackTrace();
				if (action.isEraseAndDowloadAction()) {
					return 0;
				} else {
					pagedllist.remove(getRelativeLink(req.getUrl()));
					if (req.getDelegate() != null) {
						if (!req.isCancelled()) {
							String htmltxt = MMWebPageCache.getPage(getRelativeLink(req.getUrl()));
							if (htmltxt != null) {
								req.getDelegate().MMWebPageRequestDidFinish(req.getUrl(), htmltxt);								
							} else {
								req.getDelegate().MMWebPageRequestDidFail(e.getMessage());
							}
						}
					}
				}
			}
			return 0;
		}

		protected void onPostExecute(Integer result) {
			if (action.isEraseAndDowloadAction()) {
				dlTask = new MainTask();
				Action act = new Action(Action.DOWNLOAD);
				Object[] param = { req, act };
				dlTask.execute(param);
			} else if (result == PAGE_COMPLETED_CODE) {
				pageCompleted(req);
			}
		}
	}

	/**
	 * Look for an URL or a path in a html component
	 * @param e
	 * @param type
	 * @return
	 */
	private String extractUrl(Element e, Type type) {
		return extractUrl(e, null, type);
	}

	/**
	 * Extract the link from the argument e using the given Type
	 * @param e
	 * @param url
	 * @param type
	 * @return
	 */
	private String extractUrl(Element e, String url, Type type) {
		if (e != null) {
			if ((type == Type.css) || (type == Type.link)) {
				url = e.attr("href");
			} else if (type == Type.javascript) {
				if (e.attr("src").contains("?")){
					url = e.attr("src").substring(0, e.attr("src").indexOf("?"));
				}
				else{
					url = e.attr("src");
				}
				
			} else {
				url = e.attr("src");
			}

		}
		return url;
	}

	public enum Type {
		css, html, image, javascript, link, manifest, none
	};

	/**
	 * Must be called when a resource has been downloaded and treated.
	 * Remove the resource from the list and check if there is still others to be downloaded.
	 */
	private synchronized void resourceDownloaded(Resource res) {
		resourcedllist.remove(res);
		if (resourcedllist.isEmpty()) {
			pageCompleted(res.getReq());
		}
	}

	private synchronized void downloadResources() {
		for (int i = 0; i < resourcedllist.size(); i++) {
			if (!resourcedllist.get(i).isTreated()) {
				downloadResource(resourcedllist.get(i));
			}
		}
	}

	private synchronized void downloadResource(final Resource res) {
		res.treated();
		String url = res.getUrl();
		final Element elem = res.getElem();
		final Type type = res.getType();
		if (url == null) {
			url = extractUrl(elem, type);
		}
		if ((type == Type.image) || (type == Type.link)) {
			final String s = url;
			MMASIHTTPManager.get(_context, getExternalLink(url), new BinaryHttpResponseHandler() {
				@Override
				public void onFailure(Throwable e, byte[] binaryData) {
					e.printStackTrace();
					resourceDownloaded(res);
				}

				@Override
				public void onSuccess(final byte[] binaryData) {
						MMWebPageCache.add(s, binaryData);
						MMWebPageCache.setExpiration(getRelativeLink(s), _cacheExpirationDelay);
						if (elem != null) {
							replaceUrl(elem, "src");
						}
						resourceDownloaded(res);
				}
			});
		} else if ((type == Type.css) || (type == Type.javascript)) {
			final String s = url;
			MMASIHTTPManager.get(_context, getExternalLink(url), new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable e, String cnt) {
					e.printStackTrace();
					resourceDownloaded(res);
				}

				@Override
				public void onSuccess(String cnt) {
					parseCSS(s, cnt, res.getReq());
					MMWebPageCache.setExpiration(getRelativeLink(s), _cacheExpirationDelay);
					if (elem != null) {
						replaceUrl(elem, (type == Type.javascript) ? "src" : "href");
					}
					resourceDownloaded(res);
				}
			});
		} else if (type == Type.manifest) {
			final String s = url;
			MMASIHTTPManager.get(_context, getExternalLink(url), new BinaryHttpResponseHandler() {
				@Override
				public void onFailure(Throwable e, byte[] binaryData) {
					e.printStackTrace();
					resourceDownloaded(res);
				}

				@Override
				public void onSuccess(final byte[] binaryData) {
					MMWebPageCache.add(s, binaryData, res.getTarget());
					Long exp = res.getExp();
					if (exp != 0) {
						MMWebPageCache.setExpiration(getRelativeLink(s), exp.intValue());
					}
					resourceDownloaded(res);
				}
			});
		}
	}

	/**
	 * Build the absolute URL of a link, resolving relative paths against the host url
	 * @param url
	 * @return
	 */
	private String getExternalLink(String url) {
		String outURL = url;

		if (url.startsWith("/")) {	//url fed often with a relative path.
			try {
				URL u = new URL(_hosturl);
				outURL = u.getProtocol() + "://" + u.getHost() + url;
				return outURL;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		try {
			URL u = new URL(url);
			if (!MMString.isEmpty(u.getProtocol())) {
				return outURL;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (_hosturl != null) {
			outURL = _hosturl.substring(0, _hosturl.lastIndexOf("/") + 1) + url;
		}
		return outURL;
	}

	protected String getRelativeLink(String url) {
		String outURL = url;
		try {
			if (_hosturl != null) {
				URL u = new URL(_hosturl);
				if (url.contains(u.getHost())) {
					outURL = url.substring(url.indexOf(u.getHost()) + u.getHost().length());
					if (outURL.length() < 2) {
						outURL = MMWebPageCache.writablePath(url);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outURL;
	}

	private void parseCSS(String url, String cntCss, MMWebPageRequest req) {
		ArrayList<String> cssurls = searchUrlInCSS(cntCss);
		for (int i = 0; i < cssurls.size(); i++) {
			addToDownLoadListIfNeeded(cssurls.get(i), req, null, Type.image);
			cntCss = cntCss.replace(cssurls.get(i),"file://" + MMWebPageCache.getLocalPath(MMWebPageCache.writablePath(cssurls.get(i))));
		}
		MMWebPageCache.add(url, cntCss);
		if (!resourcedllist.isEmpty()) {
			downloadResources();
		}
	}

	private ArrayList<String> searchUrlInCSS(String str) {
		ArrayList<String> ls = new ArrayList<String>();
		int offset = 0;
		while (offset != (-1) && offset < str.length()) {

			int deb = str.indexOf("url(", offset);
			int fin = str.indexOf(")", deb);
			if (deb != -1) {
				String cssurl = str.substring(deb + 4, fin).replaceAll("['\"]","");
				if (!ls.contains(cssurl)) ls.add(cssurl);
			}
			if (deb < 0) {
				offset = deb;
			} else {
				offset = fin;
			}
		}
		return ls;
	}

	private synchronized void replaceUrl(Element e, String attName) {
		String url = e.attr(attName);
		if (url.startsWith("http")) {
			url = MMWebPageCache.writablePath(url);
		}
		e.attr(attName, "file://" + MMWebPageCache.getLocalPath(url));
	}


	private void pageCompleted(MMWebPageRequest req) {
		MMBenchMark.stopTracking("Download Resources");
		pagedllist.remove(getRelativeLink(req.getUrl()));
		if (!req.isCancelled()) {
			Element head = req.getDocument().head();
			if (head!=null){
				ArrayList<String> js=MVolveAppCallsManager.getJSNames();
				for (String jsName : js){
					String path= MVolveAppCallsManager.getJavaSriptPath(jsName);
					head.append("<script type=\"text/javascript\" src=\"file://"+path+"\"/>");
				}
			}
			String currentURL = req.getUrl();
			String currentPage = req.getDocument().html();
			String newPage=null;
			if ((_context instanceof MMHybridActivity)) {
				try {
					Class<?>[] types = new Class<?>[] { String.class, String.class, MMHybridActivity.class };
					MMApplication app = MMApplication.getMMApplication();
					if (MMReflection.methodExists(app, "willSaveHtml")) {
						newPage = (String) MMReflection.invoke(app, "willSaveHtml", types, currentURL, currentPage, _context);
					}
				} catch (Exception e) {
					MMLog.d("MMWebPageProvider", "willSaveHtml not found", e);
				}
			}
			if (!MMString.isEmpty(newPage)) {
				currentPage = newPage;
			}
			MMWebPageCache.add(getRelativeLink(currentURL), currentPage);
			MMWebPageCache.setExpiration(getRelativeLink(currentURL), _cacheExpirationDelay);
			MMBenchMark.startTracking("DisplayPage");
			if (req.getDelegate() != null) {
				req.getDelegate().MMWebPageRequestDidFinish(currentURL, currentPage);
			}
		}
	}

	/*-----------------------------------Cookies---------------------------------------------------*/

	/**
	 * Used in doInBackground method to add cookies save to the connection
	 * @param connect
	 * @param cookiesMng
	 * @param currentURL
	 */
	private Connection setCookies(Connection connect,CookieManager cookiesMng,String currentURL){
		String s=null;
		try {
			s = cookiesMng.getCookie(new URL(currentURL).getHost());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		if (s!=null){
			String[] cookies = s.split(";");
			for(int i=0;i<cookies.length;i++){
				String name = cookies[i].substring(0,cookies[i].indexOf("="));
				String value = cookies[i].substring(cookies[i].indexOf("=")+1);
				connect = connect.cookie(name, value);
			}
		}

		return connect;
	}

	/**
	 * Used in doInBackground methode to save connection cookies in CookieManager
	 * @param cookies
	 * @param cookiesMng
	 * @param currentURL
	 */
	private void saveCookies(Map<String,String> cookies,CookieManager cookiesMng,String currentURL){
		Iterator<String> ite = cookies.keySet().iterator();
		String key;
		while(ite.hasNext()){
			key = ite.next();
			try {
				cookiesMng.setCookie(new URL(currentURL).getHost(),key+"="+cookies.get(key));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}				
		}
		CookieSyncManager.createInstance(_context).sync();
	}
	/*-----------------------------------End Cookies---------------------------------------------------*/

	private static class ManifestRow {
		private String _target;
		private String _url;
		private String _type;
		private Long _expiration;

		public ManifestRow(String row) {
			String cols[] = MMString.split(row, "\t");
			int colCount =cols.length ;
			if (colCount>2) {
				_target = cols[0];
				_url = cols[1];
				_type = cols[2]; 
				_expiration = (long) _defaultCacheExpirationDelay;
				if (colCount>3) {
					String exp = cols[3];
					if (!MMString.isEmpty(exp)) {
						_expiration = Long.parseLong(exp);						
					}
				}
			}
		}

		public Long getExpiration() {
			return _expiration;
		}

		public String getTarget() {
			return _target;
		}

		public String getType() {
			return _type;
		}

		public String getUrl() {
			return _url;
		}
	}

	/**
	 * A resource of the page (image, css, javascript, link or manifest entry) to download
	 */
	private static class Resource {
		private Element _elem = null;
		private Long _exp = -1L;
		public boolean _treated = false;
		private MMWebPageRequest _req = null;
		private String _target = null;
		private Type _type = Type.none;
		private String _url = null;

		public Resource(String url, MMWebPageRequest req, String target, Long expiration) {
			_exp = expiration;
			_req = req;
			_target = target;
			_type = Type.manifest;
			_url = url;
		}

		public Resource(String url, MMWebPageRequest req, Element e, Type type) {
			_elem = e;
			_req = req;
			_type = type;
			_url = url;
		}

		private Element getElem() {
			return _elem;
		}

		private Long getExp() {
			return _exp;
		}

		private MMWebPageRequest getReq() {
			return _req;
		}

		private String getTarget() {
			return _target;
		}

		private Type getType() {
			return _type;
		}

		private String getUrl() {
			return _url;
		}

		public boolean isTreated() {
			return _treated;
		}

		private void setTreated(boolean treated) {
			_treated = treated;
		}

		public void treated() {
			setTreated(true);
		}
	}

	/**
	 *Extract the manifest (as a list of rows) contained in the page
	 *
	 * @param html the html content of the page
	 * @return the manifest rows or null if no manifest set.
	 */
	private ArrayList<ManifestRow> extractManifest(String html) {
		MMBenchMark.startTracking("Exracting manifest");
		ArrayList<ManifestRow> rows = null;
		String manifest = null;
		int open = html.indexOf(MANIFEST_TAG_OPEN);
		if (open > -1) {
			open = open + MANIFEST_TAG_OPEN.length();
			int close = html.indexOf(MANIFEST_TAG_CLOSE, open);
			if (close > -1) {
				manifest = html.substring(open, close);
			}
		}
		if (!MMString.isEmpty(manifest)) {
			rows = new ArrayList<ManifestRow>();
			//we process each line of the manifest
			for (String rr : MMString.split(manifest, "\n")) {
				String[] cols = MMString.split(rr, "\t");
				if (cols.length > 2) {
					rows.add(new ManifestRow(rr));
				}
			}
		}
		MMBenchMark.stopTracking("Exracting manifest");
		return rows;
	}

	/**
	 * Add the resource to the list of resources to download
	 * @param url
	 * @param req
	 * @param e
	 * @param type
	 */
	private synchronized void addToDownLoadListIfNeeded(String url, MMWebPageRequest req, Element e, Type type) {
		String link = url;
		if (url == null) {
			link = extractUrl(e, type);
		}
		// If the url does not contain google-analytics and the MMWebRequest has not been cancelled 
		// Check if the resource is already in the download list or if it is expired 
		// If not there must be a local path to replace in the html page
		if (!link.contains("google-analytics")&&running) {
			if (!resourcedllist.contains(link)&&MMWebPageCache.isExpired(link)) {
				resourcedllist.add(new Resource(url, req, e, type));
			} else if (e != null) {
				if ((type == Type.css) || (type == Type.link)) {
					replaceUrl(e, "href");
				} else {
					replaceUrl(e, "src");
				}
			}
		}
	}

	/**
	 * Cancel the current MainTask
	 */
	public void cancelRequest() {
		if (dlTask != null) {
			dlTask.cancel(true);
		}
		if (currentReq != null) {
			pagedllist.remove(getRelativeLink(currentReq.getUrl()));
			currentReq.cancel();
		}
		running = false;
	}

	/**
	 * Change cache expiring delay of the current request
	 * @param newdelay
	 */
	public void changeCacheExpirationDelay(String newdelay) {
		if (currentReq!=null) {
			MMWebPageCache.setExpiration(getRelativeLink(currentReq.getUrl()),Integer.parseInt(newdelay));
		}
	}

	/**
	 * Change default cache expiring delay
	 * @param newdelay
	 */
	public void changeDefaultCacheExpirationDelay(String newdelay) {
		_defaultCacheExpirationDelay=Integer.parseInt(newdelay);
	}

	/**
	 * get current time out delay (in seconds)
	 * @return
	 */
	public int getTimeOut() {
		return _timeoutDelay;
	}
	
	/**
	 * set current time out delay (in seconds)
	 * @param time
	 */
	public void setTimeOut(int time) {
		_timeoutDelay=time;
	}
	
	/**
	 * get default time out delay (in seconds)
	 * @return
	 */
	public int getDefaultTimeout() {
		return _defaultTimeoutDelay;
	}
	
	/**
	 * set default time out delay (in seconds)
	 * @param time
	 */
	public void setDefaultTimeOut(int time) {
		_defaultTimeoutDelay=time;
		setTimeOut(time);
	}
	
	/**
	 * Delete all the current cache
	 */
	public void clearCache(){
		MMWebPageCache.clear();
	}
	
	/**
	 * set the default cache expiration delay, which each page's head starts from
	 * @param delay
	 */
	public void setDefaultCacheExpirationDelay(int delay){
		_defaultCacheExpirationDelay=delay;
	}
	
	/**
	 * get default user agent of the connection
	 * @return
	 */
	public static String getDefaultUserAgent(){
		return DEFAULT_USER_AGENT;
	}
	
	/**
	 * set default user agent of the connection
	 * @param userAgentString
	 */
	public static void setDefaultUserAgent(String userAgentString){
		DEFAULT_USER_AGENT=userAgentString;
	}
	
	/**
	 * get the current user agent string.
	 * @return
	 */
	public String getUserAgent() {
		return _useragent;
	}
	
	/**
	 * set the current user agent string to use with the request.
	 * @param userAgentString
	 */
	public void setUserAgent(String userAgentString){
		_useragent=userAgentString;
	}
	
	/**
	 * Return true if the cache contains the MMWebPage whose url is given in parameter 
	 * @param url
	 * @return
	 */
	public boolean isCacheContaining(String url){
		return MMWebPageCache.contains(url);
	}
	
	
	private void addConfigHeaders(Connection conn){
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		if(app!=null){
			HashMap<String, String> headers =MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getHeaders();
			for(String name : headers.keySet()){
				conn.header(name,headers.get(name));
			}
		}
		
		
	}
	
	/**
	 * Check if the cached MMWebPage corresponding to the given url is expired
	 * @param url
	 * @return
	 */
	public boolean isExpired(String url){
		return MMWebPageCache.isExpired(getRelativeLink(url));
	}

}
