/*
 * Base application class for a hybrid web app. It loads a configuration (first from the permanent
 * cache, then from the bundled raw "config" resource) when the splash screen activity is created.
 * It can also compare an online version file with the local one. configurationFileReceived stores
 * a configuration and version file in the cache and starts the preloads. Tab icons and widget
 * preload items are counted in _preLoads. When that count reaches zero, preLoadsFinished starts
 * MVolveAppCallsManager and starts uncounted downloads for splash, no-data and widget post-load
 * media. scriptsDownloaded and homeDownloaded then fetch tab pages and hide the splash screen, and
 * most public methods are hooks with default values.
 */
package com.tellalix.mvolveapphybrid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMAbstractSplashScreen;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMBitmap;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMNotificationCenterInfos;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLElement;
import com.tellalix.mvolveappcore.MMXMLParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.nodes.Element;

/**
 * Abstract because subclasses must at least supply getAvailableLocales; every other hook has a
 * default.
 */
public abstract class MMHybridApplication extends MMApplication {

    /**
     * Tab icons are cached under this prefix plus the tab index, e.g. "tab0", "tab1", both when
     * downloaded in performPreLoads and when read back in getItemsIcons.
     */
    protected static final String							TAB_CACHE_KEY = "tab";

    protected static final String 							CONFIG_CACHE_KEY = "config";

	protected static final String 							VERSION_CACHE_KEY = "version";

    protected static final String 							SPLASHSCREEN_LANDSCAPE_CACHE_KEY = "splashscreen_landscape";

    protected static final String 							SPLASHSCREEN_PORTRAIT_CACHE_KEY = "splashscreen_portrait";

    protected static final String 							SPLASHSCREEN_BACKGROUND_CACHE_KEY = "splashscreen_background";

    protected static final String 							NODATA_LANDSCAPE_CACHE_KEY = "nodata_landscape";

    protected static final String							NODATA_PORTRAIT_CACHE_KEY = "nodata_portrait";

    protected static final String 							SPLASHSCREEN_CONTENT_CACHE_KEY = "splashscreen_content";

    /**
     * Not final, so a subclass may replace it; isRelaunchUrl compares against whatever value it
     * holds at call time.
     */
    protected static String                                 RELAUNCH_URL = "tellalix://hybrid.relaunch";

    /**
     * Created in onActivityCreated and resetConfigurationFile only when getVersionFileUrl is
     * non-null, read by onlineVersionFileReceived and persisted by configurationFileReceived.
     */
    protected MMHybridVersionFile                           _MMHybridVersionFile;

    /**
     * Loaded lazily by getMMHybridConfigurationFile, replaced by configurationFileReceived and
     * cleared by resetConfigurationFile. Several methods (getItemsIcons, scriptsDownloaded,
     * homeDownloaded, preLoadsFinished) read the field directly, so the getter must have filled it
     * first.
     */
    protected MMHybridConfigurationFile                     _MMHybridConfigurationFile;

	/**
	 * Number of counted preload downloads still in flight. It is raised only when a download
	 * really starts, i.e. on a cache miss, and lowered once per success or failure callback.
	 */
	protected int 											_preLoads = 0;

	public enum TextPosition {

		TEXT_BOTTOM,

		TEXT_LEFT,

		TEXT_TOP,

		TEXT_RIGHT,

	}

    /**
     * Yields null instead of throwing when the object returned by MMApplication.getMMApplication
     * is not a MMHybridApplication, so callers must check for null.
     */
    public static MMHybridApplication getMMHybridApplication() {
        MMHybridApplication mmHybridApplication = null;
        try {
            mmHybridApplication = (MMHybridApplication) MMApplication.getMMApplication();
        } catch (ClassCastException e) {
            // ignore
        }
        return mmHybridApplication;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        // Only the splash screen activity triggers the startup sequence; activities are matched by
        // class name.
        if (activity.getClass().getName().equals(getSplashScreenActivityClass().getName())) {
            _MMSplashScreenActivity = (MMAbstractSplashScreen) activity;
            // A language saved under "lang" in the "settings" preferences is applied before the
            // configuration is read, so localized strings resolve in that language.
            String lang = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lang", null);
            if (lang != null) MMDevice.setLocale(getApplicationContext(), lang);
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().setAcceptCookie(true);
            // Called only for its side effect of loading the configuration into the field before
            // anything else reads it.
            getMMHybridConfigurationFile();
            // With a version URL, the version file object drives the next step; without one,
            // startup goes straight to MVolveAppCallsManager.
            if(getVersionFileUrl() != null) {
                _MMHybridVersionFile = new MMHybridVersionFile();
            } else {
                MVolveAppCallsManager.start(this, true);
            }
        }
    }

	public Class<?> getMainActivityClass() {
		return MMHybridActivity.class;
	}

    @Override
	public void didDismissSplashScreen() {
		// Persists the splash screen's current content image under SPLASHSCREEN_CONTENT_CACHE_KEY,
		// replacing any earlier one, before the base class handles the dismissal.
		MMCache.putImageRemovingBefore(getSplashScreenActivity().getContentImage(), SPLASHSCREEN_CONTENT_CACHE_KEY, SPLASHSCREEN_CONTENT_CACHE_KEY);
		super.didDismissSplashScreen();
	}

	public String getSplashScreenContentPath() {
		// Builds the path from the permanent file for the same key pair, with ".png" appended.
		return MMCache.getPermanentFile(SPLASHSCREEN_CONTENT_CACHE_KEY, SPLASHSCREEN_CONTENT_CACHE_KEY)+".png";
	}

	public String getSplashScreenText() {
		return getLocalizedString("mvolveapphybridLoading", "Loading...");
	}

	public boolean isSplashScreenProgressBar() {
		return true;
	}

	public Class<?> getSplashScreenActivityClass() {
		return MMHybridSplashScreen.class;
	}

	public Point getSplashScreenActivityPosition() {
		return getMMHybridConfigurationFile().getSplashscreenActivityPosition();
	}

	public int getSplashScreenTimeout() {
		// The configured duration is cast to int, so any fractional part is dropped.
		return (int)getMMHybridConfigurationFile().getSplashscreenDuration();
	}

	public Point getActivityPosition() {
		return getMMHybridConfigurationFile().getActivityPosition();
	}

	public abstract String[] getAvailableLocales();

    /**
     * Null by default, which makes isExternalUrl treat every URL as internal.
     */
    public String getBaseUrl() {
        return null;
    }

    public String getConfigurationFileUrl() {
        return null;
    }

	/**
	 * Null by default, which skips the online version check in onActivityCreated and
	 * resetConfigurationFile.
	 */
	public String getVersionFileUrl() {
		return null;
	}

    /**
     * Prefix test on the lowercased URL, so "TEL:123" and "mailto:a@b" both match, as does any URL
     * whose lowercase form begins with those letters.
     */
    public boolean isActionUrl(String url) {
        url = url.toLowerCase(Locale.getDefault());
        return url.startsWith("tel") || url.startsWith("mailto");
    }

    /**
     * Suffix test only: "song.MP3" matches after lowercasing, but "song.mp3?x=1" does not.
     */
    public boolean isAudioUrl(String url) {
        url = url.toLowerCase(Locale.getDefault());
        return url.endsWith(".mp3") || url.endsWith(".dm");
    }

    public boolean isExternalUrl(String url) {
        if (getBaseUrl() == null) {
            return false;
        } else {
            boolean isInternal = false;
			ArrayList<String> baseTabsUrls = new ArrayList<String>();
			for(int i=0; i < getMMHybridConfigurationFile().getTabsCount(); i++) {
				try {
					URL urlForHost = new URL(getMMHybridConfigurationFile().getTabUrl(i));
					baseTabsUrls.add(urlForHost.getHost());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			for(int i=0; i<baseTabsUrls.size(); i++) {
				if(!MMString.isEmpty(baseTabsUrls.get(i)) && url.toLowerCase(Locale.getDefault()).contains(baseTabsUrls.get(i)) && url.startsWith("http")) {
					isInternal = true;
				}
			}
            return !isInternal;
        }
    }

    /**
     * Equality test against RELAUNCH_URL, ignoring case.
     */
    public boolean isRelaunchUrl(String url) {
        return MMString.compareToIgnoreCase(url, RELAUNCH_URL) == 0;
    }

    public boolean isVideoUrl(String url) {
        url = url.toLowerCase(Locale.getDefault());
        return url.startsWith("rtsp") || url.indexOf(".3gp") != -1 || url.indexOf(".mp4") != -1;
    }

    public MMHybridVersionFile getMMHybridVersionFile() {
        return _MMHybridVersionFile;
    }

    public MMHybridConfigurationFile getMMHybridConfigurationFile() {

		// Lookup order: the permanent cache (any exception is swallowed), then the raw resource
		// named "config", parsed synchronously. If both fail the result is null, and the next call
		// tries again.
		if(_MMHybridConfigurationFile == null) {
			try {
                _MMHybridConfigurationFile = (MMHybridConfigurationFile)MMCache.getPermanentObject(CONFIG_CACHE_KEY, CONFIG_CACHE_KEY);
            } catch (Exception e) {

            }
			if(_MMHybridConfigurationFile == null) {
				try {
					_MMHybridConfigurationFile = new MMHybridConfigurationFile(MMXMLParser.createMMXMLParser(MMString.streamToString(getResources().openRawResource(getResources().getIdentifier(CONFIG_CACHE_KEY, "raw", getPackageName()))), null).parseSynchronously().getRootElement());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return _MMHybridConfigurationFile;

    }

	public int getHybridActivityBackgroundColor() {
		return Color.BLACK;
	}

	public void onlineVersionFileReceived() {
		// Only a strictly greater online version leads to a new configuration object. Example:
		// local 3, online 4 creates one; local 4, online 4 starts the calls manager with false.
		if(_MMHybridVersionFile.getVersion() > getCurrentLocalVersion()) {
			new MMHybridConfigurationFile();
		} else {
			MVolveAppCallsManager.start(this, false);
		}
	}

	public void onlineVersionFileNOTReceived() {
		MVolveAppCallsManager.start(this, false);
	}

	/*** Configuration ***/
	private int getCurrentLocalVersion() {
		// Reads the cached version file, falling back to the raw "version" resource. It returns 0
		// when neither is readable, so any positive online version then counts as newer.
		MMHybridVersionFile localVersionFile = (MMHybridVersionFile) MMCache.getPermanentObject(VERSION_CACHE_KEY, VERSION_CACHE_KEY);
		if(localVersionFile == null) {
			try {
				localVersionFile = new MMHybridVersionFile(MMXMLParser.createMMXMLParser(MMString.streamToString(getResources().openRawResource(getResources().getIdentifier("version", "raw", getPackageName()))), null).parseSynchronously().getRootElement());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return localVersionFile == null ? 0 : localVersionFile.getVersion();
	}

	/**
	 * Persisting the version file together with the configuration makes getCurrentLocalVersion
	 * report the new version next time, so the same update is not fetched again.
	 */
	public void configurationFileReceived(MMHybridConfigurationFile downloadedconfigFile) {
		_MMHybridConfigurationFile = downloadedconfigFile;
        MMCache.putPermanentObjectRemovingBefore(_MMHybridConfigurationFile, CONFIG_CACHE_KEY, CONFIG_CACHE_KEY);
		MMCache.putPermanentObjectRemovingBefore(_MMHybridVersionFile, VERSION_CACHE_KEY, VERSION_CACHE_KEY);
		performPreLoads(downloadedconfigFile);
	}

	public void configurationFileFailed() {
		// Clearing the field makes the getter reload from the permanent cache, or else from the
		// bundled raw resource. The preloads then run against that fallback configuration, or
		// against the one in use when neither can be read.
		MMHybridConfigurationFile current = _MMHybridConfigurationFile;
		_MMHybridConfigurationFile = null;
		if(getMMHybridConfigurationFile() == null) _MMHybridConfigurationFile = current;
		if(_MMHybridConfigurationFile != null) {
			performPreLoads(_MMHybridConfigurationFile);
		} else {
			scriptsDownloaded();
		}
	}

    // region MMHybridConfigurationFile Updated Update Cache & Download Preloads in MMWidget

    private void performPreLoads(final MMHybridConfigurationFile downloadedconfigFile) {
        // Each tab icon URL becomes a counted download under "tab" plus its index; tabs with an
        // empty icon URL are skipped.
        for (int i = 0; i < downloadedconfigFile.getTabsCount(); i++) {
            String url = downloadedconfigFile.getTabIconUrl(i);
            if (!MMString.isEmpty(url)) {
                downloadPicture(url, TAB_CACHE_KEY + i, downloadedconfigFile, true);
            }
        }
		MMXMLElement.MMXMLElements widgets = downloadedconfigFile.getWidgets();
		if (widgets != null) {
			for (MMXMLElement widgetElement : widgets) {
				// Widgets are built against the splash screen activity; a null widget or null item
				// list is skipped, and only picture and video items are downloaded.
				final MMWidget widget = MMWidget.newInstance(widgetElement, getSplashScreenActivity());
				MMWidget.MMWidgetDownloadItems items = null;
				if(widget != null) {
					items = widget.getPreLoads();
				}
				if(items != null) {
					for(Integer i = 0; i < items.getItemsCount(); i++) {
						MMWidget.MMWidgetDownloadItem item = items.getItem(i);
						if(item != null) {
							if(item.getType() == MMWidget.MMWidgetDownloadItemType.MMWidgetDownloadItemTypePicture) {
								downloadPicture(item.getUrl(), item.getKey(), downloadedconfigFile, true);
							} else if(item.getType() == MMWidget.MMWidgetDownloadItemType.MMWidgetDownloadItemTypeVideo) {
								downloadVideo(item.getUrl(), item.getKey(), downloadedconfigFile, true);
							}
						}
					}
				}
			}
		}
        // When every item was already cached, no download raised the counter, so completion fires
        // here. Otherwise the last callback through preLoadFinished fires it.
        if (_preLoads == 0) {
            preLoadsFinished(downloadedconfigFile);
        }
    }

    /**
     * Nothing happens when the key and URL pair is already in the permanent image cache. Success
     * and failure both call preLoadFinished, so a failed download never stalls startup.
     */
    private void downloadPicture(final String url, final String key, final MMHybridConfigurationFile downloadedconfigFile, final boolean preLoad) {
        if (MMCache.getPermanentImage(key, url) == null) {
            if(preLoad) _preLoads++;
            MMBitmap.getBitmapFromURL(url, new MMBitmap.MMBitmapDocumentInterface() {

                @Override
                public void onSucess(Bitmap img, String url) {
                    MMLog.d("MMHybridApplication", url + "download succeded");
                    // Replaces any image stored earlier under this key before storing the new one.
                    MMCache.putPermanentImageRemovingBefore(img, key, url);
                    if(preLoad) preLoadFinished(downloadedconfigFile);
                }

                @Override
                public void onFailure(String error, String url) {
                    MMLog.d("MMHybridApplication", url + "download failed:" + error);
                    if(preLoad) preLoadFinished(downloadedconfigFile);
                }

            });
        }
    }

    /**
     * Same counting rules as downloadPicture, but the raw bytes are written with putPermanentFile.
     */
    private void downloadVideo(final String url, final String key, final MMHybridConfigurationFile downloadedconfigFile, final boolean preLoad) {

        if(MMCache.getPermanentImage(key, url) == null) {
            if(preLoad) _preLoads++;
            MMASIHTTPManager.get(url, new BinaryHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, byte[] vidBytes) {
                    MMLog.d("MMHybridApplication", url + "download failed:" + e);
                    if (preLoad) preLoadFinished(downloadedconfigFile);
                }

                @Override
                public void onSuccess(byte[] vidBytes) {
                    try {
                        MMLog.d("MMHybridApplication", url + "download succeded");
                        MMCache.putPermanentFile(vidBytes, key, url);
                        if (preLoad) preLoadFinished(downloadedconfigFile);
                    } catch (Exception e) {
                        // An exception while logging or storing is routed to onFailure, which logs
                        // it and releases the preload slot.
                        onFailure(e, vidBytes);
                    }
                }
            });
        }
    }

	/**
	 * Called once per finished counted download; the call that brings the counter to zero triggers
	 * preLoadsFinished.
	 */
	private void preLoadFinished(MMHybridConfigurationFile downloadedconfigFile){
		_preLoads--;
		if (_preLoads == 0) {
			preLoadsFinished(downloadedconfigFile);
		}
	}

	/**
	 * Starts the app logic first, then downloads splash, no-data and widget post-load media with
	 * preLoad false. These downloads are not counted and so do not delay startup. Splash and
	 * no-data URLs come from the field, while widgets come from the parameter.
	 */
	private void preLoadsFinished(MMHybridConfigurationFile downloadedconfigFile) {
		MVolveAppCallsManager.start(this, true,_MMHybridConfigurationFile);
		String url;
		// splash screen type 0: pictures, otherwise videos
		if(_MMHybridConfigurationFile.getSplashscreenType() == 0) {
			url = _MMHybridConfigurationFile.getSplashscreenLandscapeUrl();
			if (!MMString.isEmpty(url)) {
				downloadPicture(url, SPLASHSCREEN_LANDSCAPE_CACHE_KEY, _MMHybridConfigurationFile,false);
			}
			url = _MMHybridConfigurationFile.getSplashscreenPortraitUrl();
			if (!MMString.isEmpty(url)) {
				downloadPicture(url, SPLASHSCREEN_PORTRAIT_CACHE_KEY, _MMHybridConfigurationFile,false);
			}
		} else {
			url = _MMHybridConfigurationFile.getSplashscreenLandscapeUrl();
			if(!MMString.isEmpty(url)) {
				downloadVideo(url, SPLASHSCREEN_LANDSCAPE_CACHE_KEY, _MMHybridConfigurationFile,false);
			}
			url = _MMHybridConfigurationFile.getSplashscreenPortraitUrl();
			if(!MMString.isEmpty(url)) {
				downloadVideo(url, SPLASHSCREEN_PORTRAIT_CACHE_KEY, _MMHybridConfigurationFile,false);
			}
		}
		// background type 3: image
		if (_MMHybridConfigurationFile.getSplashscreenBackgroundType() == 3) {
			url = _MMHybridConfigurationFile.getSplashscreenBackgroundImageUrl();
			if (!MMString.isEmpty(url)) {
				downloadPicture(url, SPLASHSCREEN_BACKGROUND_CACHE_KEY, _MMHybridConfigurationFile,false);
			}
		}
		url = _MMHybridConfigurationFile.getNodataViewLandscapeUrl();
		if (!MMString.isEmpty(url)) {
			downloadPicture(url, NODATA_LANDSCAPE_CACHE_KEY, _MMHybridConfigurationFile,false);
		}
		url = _MMHybridConfigurationFile.getNodataViewPortraitUrl();
		if (!MMString.isEmpty(url)) {
			downloadPicture(url, NODATA_PORTRAIT_CACHE_KEY, _MMHybridConfigurationFile,false);
		}
		MMXMLElement.MMXMLElements widgets = downloadedconfigFile.getWidgets();
		if (widgets != null) {
			for (MMXMLElement widgetElement : widgets) {
				final MMWidget widget = MMWidget.newInstance(widgetElement, getSplashScreenActivity());
				MMWidget.MMWidgetDownloadItems items = null;
				if(widget != null) {
					items = widget.getPostLoads();
				}
				if(items != null) {
					for(Integer i = 0; i < items.getItemsCount(); i++) {
						MMWidget.MMWidgetDownloadItem item = items.getItem(i);
						if(item != null) {
							if(item.getType() == MMWidget.MMWidgetDownloadItemType.MMWidgetDownloadItemTypePicture) {
								downloadPicture(item.getUrl(), item.getKey(), downloadedconfigFile, false);
							} else if(item.getType() == MMWidget.MMWidgetDownloadItemType.MMWidgetDownloadItemTypeVideo) {
								downloadVideo(item.getUrl(), item.getKey(), downloadedconfigFile, false);
							}
						}
					}
				}
			}
		}
	}

    // endregion

    // region MMHybridConfigurationFile Items Labels & Icons

    public Drawable[] getItemsIcons() {
        // Each slot takes the cached tab icon, or else the drawable resource "icon" plus the index
        // from the app package. When that resource is missing, the lookup throws, the error is
        // logged, and the slot stays null.
        Drawable[] items = new Drawable[_MMHybridConfigurationFile.getTabsCount()];
        for (int i = 0; i < _MMHybridConfigurationFile.getTabsCount(); i++) {
            Bitmap bmp = MMCache.getPermanentImage(TAB_CACHE_KEY+i, _MMHybridConfigurationFile.getTabIconUrl(i));
            if (bmp != null) {
                BitmapDrawable img = new BitmapDrawable(getResources(), bmp);
                items[i] = img;
            } else {
				try {
					items[i] = getResources().getDrawable(getResources().getIdentifier("icon" + i, "drawable", getMMApplicationPackageName()));
				} catch (Exception e) {
					MMLog.d("MMHybridApplication", "Unable to get menu icon " + i, e);
				}
            }
        }
        return items;
    }


    // endregion

    // region SplahScreen

    public Bitmap getSplashScreenImage() {
        // Returns null until a configuration is loaded. For an orientation other than portrait or
        // landscape, key and url stay null when passed to the cache.
        Bitmap bitmap = null;
        if (IsConfigFilePresent()) {
            String key = null, url = null;
            int currentOrientation = MMApplication.getMMApplication().getResources().getConfiguration().orientation;
            switch(currentOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    key = SPLASHSCREEN_PORTRAIT_CACHE_KEY;
                    url = _MMHybridConfigurationFile.getSplashscreenPortraitUrl();
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    key = SPLASHSCREEN_LANDSCAPE_CACHE_KEY;
                    url = _MMHybridConfigurationFile.getSplashscreenLandscapeUrl();
                    break;
            }
            bitmap = MMCache.getPermanentImage(key, url);
        }
        return bitmap;
    }

    public MMAbstractHybridSplashScreen getSplashScreenActivity() {
        // The cast throws ClassCastException if the stored splash activity is not a
        // MMAbstractHybridSplashScreen.
        return (MMAbstractHybridSplashScreen)_MMSplashScreenActivity;
    }

    private boolean IsConfigFilePresent() {
        return (_MMHybridConfigurationFile != null);
    }

    // endregion

    //region mvolve Events Callback

    public void scriptsDownloaded() {
    	// Skips fetching the home page when there are no tabs or the first tab's preload flag is
    	// 0. Otherwise both success and failure run homeDownloaded on the UI thread, so startup
    	// continues even when the page cannot be fetched.
    	if (_MMHybridConfigurationFile.getTabsCount() == 0 || _MMHybridConfigurationFile.getTabPreload(0) == 0) {
    		homeDownloaded();
    	} else {
    		Runnable run = new Runnable() {

    			@Override
    			public void run() {
    				homeDownloaded();
    			}

    		};
    		MMWebPageProvider provider = new MMWebPageProvider(_MMSplashScreenActivity);
    		provider.getPage(_MMHybridConfigurationFile.getTabUrl(0), _MMSplashScreenActivity, new MMWebPageProvider.MMWebPageRequestInterface() {

				@Override
				public void MMWebPageRequestDidFinish(String scriptUrl,	String script) {
                    _MMSplashScreenActivity.runOnUiThread(run);
				}

				@Override
				public void MMWebPageRequestDidFail(String error) {
                    _MMSplashScreenActivity.runOnUiThread(run);
				}

				@Override
				public boolean mustParseLinks() {
					return getMMHybridApplication().mustParseLinks();
				}

				@Override
				public boolean mustPreloadLink(Element link) {
					return getMMHybridApplication().mustPreloadLink(link);
				}

			}, true);
    	}
    }

    /**
     * Tabs from index 1 onward whose preload flag is exactly 1 are requested with empty callbacks,
     * so they are not awaited before the splash screen is hidden.
     */
    public void homeDownloaded() {
    	int tabs = _MMHybridConfigurationFile.getTabsCount();
    	if (tabs > 1) {
    		MMWebPageProvider provider = new MMWebPageProvider(_MMSplashScreenActivity);
    		for (int i = 1; i < tabs; i ++) {
    			if (_MMHybridConfigurationFile.getTabPreload(i) == 1) {
    				provider.getPage(_MMHybridConfigurationFile.getTabUrl(i), _MMSplashScreenActivity, new MMWebPageProvider.MMWebPageRequestInterface() {

						@Override
						public void MMWebPageRequestDidFinish(String scriptUrl, String script) {

						}

						@Override
						public void MMWebPageRequestDidFail(String error) {

						}

						@Override
						public boolean mustParseLinks() {
							return getMMHybridApplication().mustParseLinks();
						}

						@Override
						public boolean mustPreloadLink(Element link) {
							return getMMHybridApplication().mustPreloadLink(link);
						}

					}, true);
    			}
    		}
    	}
    	// With the default isAutoBuild of true the splash screen is hidden here; a subclass
    	// returning false goes through prepareApp, whose default also hides it.
    	if (isAutoBuild()) {
    		getMMHybridApplication().getSplashScreenActivity().hide();
    	} else {
    		prepareApp();
    	}
    }

    protected void prepareApp() {
    	getMMHybridApplication().getSplashScreenActivity().hide();
    }

    protected boolean isAutoBuild() {
    	return true;
    }


    //endregion

	public void userSelectMenu(int tabIndex, MMHybridFragment from, MMHybridFragment to) {

	}

    public String getHomeUrl() {
        return null;
    }

	public String getReconnectMessage() {
		// Defaults to an empty string when neither the configuration nor the base class has the
		// key.
		return getMMHybridApplication().getLocalizedString("mvolveapphybridNodata", "");
	}

    public String getReconnectTitle() {
        return null;
    }

	public String getBrowserMessage() {
		return getMMHybridApplication().getLocalizedString("mvolveapphybridExternal", "");
	}

	public int getWebViewBackgroundColor() {
		return Color.WHITE;
	}

	/**
	 * Drops the in-memory configuration and the cached version file, so the next version
	 * comparison uses the raw resource or 0. The cached configuration is kept, so the getter still
	 * finds it. Without a version URL the calls manager is restarted with a null application.
	 */
	public void resetConfigurationFile() {
		_MMHybridConfigurationFile = null;
		MMCache.removePermanentForKey(VERSION_CACHE_KEY);
		if(getVersionFileUrl() != null) {
			_MMHybridVersionFile = new MMHybridVersionFile();
			MVolveAppCallsManager.clearJavaScriptVersionNumber();
		} else {
			MVolveAppCallsManager.clearJavaScriptVersionNumber();
			MVolveAppCallsManager.start(null, true);
		}
	}

    @Override
	public String getLocalizedString(String key, String defaultValue) {
		String result = getMMHybridConfigurationFile().getString(key);
		if (MMString.isEmpty(result)) {
			result = super.getLocalizedString(key, defaultValue);
		}
		return result;
	}

	public MMHybridSplashScreen.TextPosition getSplashScreenTextPosition() {
		return MMHybridSplashScreen.TextPosition.TEXT_BOTTOM;
	}

	public MMHybridSplashScreen.ProgressPosition getSplashScreenProgressPosition() {
		return MMHybridSplashScreen.ProgressPosition.PROGRESS_BOTTOM;
	}

    public boolean shouldOverrideUrlLoading(MMHybridFragment fragment, WebView view, String url) {
        return false;
    }

    @Override
	public MMNotificationCenterInfos getNotificationCenterInfos() {
		// Notification center settings exist only when getPushInfos is non-null. The title comes
		// from the "mvolveapphybridMpe" localized string, colors and cell images are fixed, and
		// fonts are null.
		MMNotificationCenterInfos infos = null;
		if(getPushInfos() != null) {
			infos = new MMNotificationCenterInfos() {
				@Override
				public String getTitleLabel() {
					return MMHybridApplication.this.getLocalizedString("mvolveapphybridMpe", "");
				}

				@Override
				public int getTitleTextColor() {
					return Color.WHITE;
				}

				@Override
				public int getHeaderBackGroundColor() {
					return Color.BLACK;
				}

				@Override
				public int getBackgroundCellResourceEven() {
					return R.drawable.mvolveapppushevencellbackground;
				}

				@Override
				public int getBackgroundCellResourceOdd() {
					return R.drawable.mvolveapppushoddcellbackground;
				}

				@Override
				public int getImageResourceForReadStatus() {
					return R.drawable.mvolveapppushread;
				}

				@Override
				public int getImageResourceForUnreadStatus() {
					return R.drawable.mvolveapppushunread;
				}

				@Override
				public int getTitleCellTextColor() {
					return Color.BLACK;
				}

				@Override
				public int getSubtitleCellTextColor() {
					return Color.BLACK;
				}

                @Override
                public String getTitleTextFont() {
                    return null;
                }

                @Override
                public String getTitleCellTextFont() {
                    return null;
                }

                @Override
                public String getSubtitleCellTextFont() {
                    return null;
                }
			};
		}
		return infos;
	}

    @Override
	public void MPENotificationSelectedInNotificationCenter(String date, String infos, String message) {

	}


	//region Cache Keys & Images
	String getNodataViewLandscapeCacheValue() {
		// These no-data and splash getters read images with the same key and URL pair that
		// preLoadsFinished used when storing them. They read the field directly, so a
		// configuration must be loaded.
		return _MMHybridConfigurationFile.getNodataViewLandscapeUrl();
	}

	String getNodataViewLandscapeCacheKey() {
		return NODATA_LANDSCAPE_CACHE_KEY;
	}
	Bitmap getNodataViewLandscapeImage() {
		return MMCache.getImage(getNodataViewLandscapeCacheKey(), getNodataViewLandscapeCacheValue());
	}

	String getNodataViewPortraitCacheValue() {
		return _MMHybridConfigurationFile.getNodataViewPortraitUrl();
	}

	String getNodataViewPortraitCacheKey() {
		return NODATA_PORTRAIT_CACHE_KEY;
	}
	Bitmap getNodataViewPortraitImage() {
		return MMCache.getImage(getNodataViewPortraitCacheKey(), getNodataViewPortraitCacheValue());
	}

	String getSplashscreenLandscapeCacheValue() {
		return _MMHybridConfigurationFile.getSplashscreenLandscapeUrl();
	}

	String getSplashscreenLandscapeCacheKey( ){
		return SPLASHSCREEN_LANDSCAPE_CACHE_KEY;
	}

	Bitmap getSplashscreenLandscapeImage() {
		return MMCache.getImage(getSplashscreenLandscapeCacheKey(), getSplashscreenLandscapeCacheValue());
	}

	String getSplashscreenPortraitCacheValue() {
		return _MMHybridConfigurationFile.getSplashscreenPortraitUrl();
	}

	String getSplashscreenPortraitCacheKey( ){
		return SPLASHSCREEN_PORTRAIT_CACHE_KEY;
	}

	Bitmap getSplashscreenPortraitImage() {
		return MMCache.getImage(getSplashscreenPortraitCacheKey(), getSplashscreenPortraitCacheValue());
	}


	//endregion

	public Boolean isCookiesEnabled(){
		return true;
	}

	// region mvolve Events Callback
	public String willLoadUrl(String url, MMHybridActivity activity){
		// Any URL containing "doExit" calls exit(), yet the URL is still returned unchanged to the
		// caller.
		if (url.contains("doExit")) {
			exit();
		}
		return url;
	}

	public String willSaveHtml(String url, String html, MMHybridActivity activity){
		return null;
	}

	public String willShowHtml(String url, String html, MMHybridActivity activity){
		return null;
	}
	//endregion


	public boolean mustParseLinks() {
		// Consulted by the page requests in scriptsDownloaded and homeDownloaded; with false,
		// fetched pages are not scanned for links.
		return false;
	}


	/**
	 * Per-link decision used by the same page requests when links are parsed; the default preloads
	 * none.
	 */
	public boolean mustPreloadLink(Element link) {
		return false;
	}
}
