/*
 * Reads the hybrid app's configuration XML and answers typed queries about it. The data comes
 * either from an element passed in (its "contents" child) or from a document downloaded from the
 * application's configuration URL, whose success or failure is reported back to the application
 * through the delegate callbacks. Every getter goes through getContents, which resolves "contents"
 * lazily. Most getters wrap their lookup in try/catch and return a fixed default when a node is
 * missing or unparsable. The tab and widget lists are cached after their first lookup. Image URLs
 * are resolved by getImageValue, which builds keys from screen-size, orientation and density
 * suffixes and falls back step by step.
 */
package com.tellalix.mvolveapphybrid;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLDocument;
import com.tellalix.mvolveappcore.MMXMLDocument.MMXMLDocumentDelegate;
import com.tellalix.mvolveappcore.MMXMLElement;
import com.tellalix.mvolveappcore.MMXMLElement.MMXMLElements;

import java.io.Serializable;
import java.util.HashMap;

public class MMHybridConfigurationFile implements Serializable, MMXMLDocumentDelegate {

	private static final long serialVersionUID = -7495001077287481570L;

	/* suffix should be used using the density */
	private final static String[] suffix = { "_ldpi", "_mdpi", "_hdpi", "_xhdpi" };

	/**
	 * Maps the device density to an index from 0 to 3; any unlisted density uses 2 (hdpi). The
	 * offset is added and the result is clamped at 0. Callers here pass offsets 0 to -3, so only
	 * the same or lower densities are tried. Example: xhdpi with offset -1 gives "_hdpi"; mdpi
	 * with offset -3 gives max(0, -2) = 0, so "_ldpi".
	 */
	protected static String getDensitySuffix(int offset) {
		int index = 2;
		MMDevice.Density d = MMDevice.getScreenDensity(MMApplication.getMMApplicationContext());
		if (d == MMDevice.Density.ldpi) {
			index = 0;
		} else if (d == MMDevice.Density.mdpi) {
			index = 1;
		} else if (d == MMDevice.Density.hdpi) {
			index = 2;
		} else if (d == MMDevice.Density.xhdpi) {
			index = 3;
		}
		return suffix[Math.max(0, index + offset)];
	}
	
	/**
	 * Set only by the no-argument constructor; it stays null when the element constructor is used.
	 */
	protected MMXMLDocument _xml          = null;
	/**
	 * Filled by the element constructor or lazily by getContents; _tabs and _widgets below cache
	 * the child lists once found.
	 */
	protected MMXMLElement _contents      = null;
	protected MMXMLElements _tabs         = null;
	protected MMXMLElements _widgets      = null;

	private final static String contentsKey                 = "contents";

	private final static String defaultKey                  = "defaults";
	private final static String expirationKey               = "expiration";
	private final static String timeoutKey                  = "timeout";

	private final static String activityViewKey             = "activityview";
	private final static String positionKey                 = "position";
	private final static String activityKey                 = "activity";

	private final static String splashscreenKey             = "splashscreen";
	private final static String splashscreenTypeKey         = "type";
	private final static String splashscreenDurationKey     = "duration";
	private final static String splashscreenBackgroundKey   = "background";
	private final static String splashscreenBackgroundTypeKey = "type";
	private final static String splashscreenBackgroundColorKey = "color";
	private final static String splashscreenBackgroundGradientStartColorKey = "startcolor";
	private final static String splashscreenBackgroundGradientEndColorKey   = "endcolor";
	private final static String splashscreenBackgroundGradientAngleKey      = "angle";
	private final static String splashscreenBackgroundImageUrlKey           = "url";
	private final static String splashscreenUrlKey          = "url";

	private final static String tabbarVisibilityKey         = "tabbar";
	private final static String imageSmallKey               = "_small";
	private final static String imageNormalKey              = "_normal";
	private final static String imageLargeKey               = "_large";
	private final static String imageXLargeKey              = "_xlarge";
	private final static String imagePortraitKey            = "_port";
	private final static String imageLandscapeKey           = "_land";

	private final static String headersKey                  = "headers";

	private final static String tabsKey                     = "tabs"; 
	private final static String tabKey                      = "tab";
	private final static String tabNameKey                  = "name";
	private final static String tabUrlKey                   = "url";
	private final static String tabIconUrlKey               = "icon_url";

	private final static String noDataViewKey               = "nodataview";
	private final static String noDataViewBackgroundKey     = "background";
	private final static String noDataViewTextColorKey      = "color";
	private final static String noDataViewUrlKey            = "url";

	private final static String widgetsKey                  = "widgets";
	private final static String widgetKey                   = "widget";
	private final static String widgetNameKey               = "name";

	private final static String preloadKey                  = "preload";
		
	/**
	 * Takes only the "contents" child of the given element, so _xml stays null and getContents
	 * returns this cached element.
	 */
	public MMHybridConfigurationFile(MMXMLElement doc) {
		_contents = doc.getElementForKey(contentsKey);
	}

	public MMHybridConfigurationFile() {
		// This object is passed as delegate, so the outcome arrives later through
		// MMXMLDocumentDidFinish or MMXMLDocumentDidFail.
		_xml =  MMXMLDocument.createMMXMLDocument(MMHybridApplication.getMMHybridApplication().getConfigurationFileUrl(), this);
	}

	/**
	 * A plain number is used as pixels; a percentage is taken of max, multiplying before dividing.
	 * For example, "25%" with max 1080 gives 25 * 1080 / 100 = 270. A null or unparsable value
	 * falls back to max / 2.
	 */
	protected int getCoordinateFromString(String position, int max) {
		int i ;
		try {
			if (!position.endsWith("%")) {
				i = Integer.valueOf(position);
			} else {
				i = Integer.valueOf(position.substring(0, position.length() - 1)) * max / 100;
			}
		} catch (Exception e) {
			e.printStackTrace();
			i = max / 2;
		}
		return i;
	}

	/**
	 * Expects "x,y" and resolves each part against the screen width and height. On 1080x1920,
	 * "50%,100" gives (540, 100). A string without a second part throws, and the result falls back
	 * to the screen centre.
	 */
	protected Point getPositionFromString(String position) {
		int w = MMDevice.getScreenPixelWidth(), h = MMDevice.getScreenPixelHeight();
		try {
			String[] pos = MMString.split(position, ",");
			return new Point(getCoordinateFromString(pos[0], w), getCoordinateFromString(pos[1], h));
		} catch (Exception e) {
			e.printStackTrace();
			return new Point(w / 2, h / 2);
		}
	}

	public static String getImageValue(MMXMLElement rootElem, String headerKey, Activity activity) {
		return getImageValue(rootElem, headerKey, MMDevice.getScreenOrientation(activity));
	}

	/**
	 * Builds a key from headerKey plus a screen-size suffix plus an orientation suffix. For
	 * example, "url" on a normal-size screen in portrait becomes "url_normal_port"; an unmatched
	 * size or orientation adds nothing. It then tries that key with the density suffix for offsets
	 * 0 to -3, so an xhdpi device tries _xhdpi, _hdpi, _mdpi, _ldpi. If none of these match, it
	 * repeats the same density search on the bare headerKey. It returns null when nothing matches
	 * or rootElem is null.
	 */
	public static String getImageValue(MMXMLElement rootElem, String headerKey, int orientation) {
		String fullheader = headerKey;
		int screensize = (MMApplication.getMMApplication().getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK);
		switch (screensize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				fullheader = fullheader.concat(imageSmallKey);
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				fullheader = fullheader.concat(imageNormalKey);
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				fullheader = fullheader.concat(imageLargeKey);
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				fullheader = fullheader.concat(imageXLargeKey);
				break;
		}
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				fullheader = fullheader.concat(imagePortraitKey);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				fullheader = fullheader.concat(imageLandscapeKey);
				break;
		}
		String value = null;
		MMXMLElement targetElem = null;
		int count = 0;
		// At most four density lookups are made; the loop stops at the first element found.
		while (rootElem != null && targetElem == null && count > -4) {
			targetElem = rootElem.getElementForKey(fullheader + MMHybridConfigurationFile.getDensitySuffix(count));
			--count;
		}
		// The bare key is tried only when no size/orientation-specific variant exists at any tried
		// density.
		if (targetElem == null) {
			count = 0;
			while (rootElem != null && targetElem == null && count > -4) {
				targetElem = rootElem.getElementForKey(headerKey + MMHybridConfigurationFile.getDensitySuffix(count));
				--count;
			}
			if (targetElem != null) {
				value = targetElem._foundCharacters;
			}
		} else {
			value = targetElem._foundCharacters;
		}
		return value;
	}

	// MMXMLDocumentDelegate methods
	@Override
	public void MMXMLDocumentDidFail(MMXMLDocument document, Throwable e) {
		// Failure and success are both forwarded to the application singleton, which decides what
		// to do next.
		MMHybridApplication.getMMHybridApplication().configurationFileFailed();
	}

	@Override
	public void MMXMLDocumentDidFinish(MMXMLDocument document) {
		MMHybridApplication.getMMHybridApplication().configurationFileReceived(this);
	}

	/**
	 * The lookup is retried on each call until it succeeds, so a downloaded document can be read
	 * once parsing has finished. It returns null when no contents could be resolved.
	 */
	public MMXMLElement getContents() {
		if (_contents == null && _xml != null) {
			_contents = _xml.getElementForKey(contentsKey);
		}
		return _contents;
	}

	/**
	 * Reads "defaults/expiration"; returns 0 when the node is missing or is not an integer.
	 */
	public int getCacheExpirationDelay() {
		int exp = 0;
		try {
			exp = Integer.parseInt(
					getContents().getElementForKeyPath(defaultKey + "/" + expirationKey)._foundCharacters);
		} catch (Exception e) {
		}
		return exp;
	}

	/**
	 * Reads "defaults/timeout"; returns -1 when the node is missing or is not an integer.
	 */
	public int getTimeOutDelay() {
		int exp = -1;
		try {
			exp = Integer.parseInt(
					getContents().getElementForKeyPath(defaultKey + "/" + timeoutKey)._foundCharacters);
		} catch (Exception e) {
		}
		return exp;
	}
	
	/**
	 * Defaults to the screen centre when "activityview/position" is absent or its element is null.
	 */
	public Point getActivityPosition() {
		Point position = new Point(MMDevice.getScreenPixelWidth() / 2, MMDevice.getScreenPixelHeight() / 2);
		MMXMLElement element = getContents().getElementForKey(activityViewKey);
		try {
			position = getPositionFromString(element.getElementForKey(positionKey)._foundCharacters);
		} catch (Exception e) {
		}
		return position;
	}

	/**
	 * The default "1" matches the standard loading-text case in MMHybridActivityView.
	 */
	public String getActivityType() {
		String type = "1";
		MMXMLElement element = getContents().getElementForKey(activityViewKey);
		try {
			type = element.getElementForKey(activityKey)._foundCharacters;
		} catch (Exception e) {
		}
		return type;
	}

	/**
	 * Returns 0 when "splashscreen/type" is missing or not an integer.
	 */
	protected int getSplashscreenType() {
		int type = 0;
		MMXMLElement element =
				getContents().getElementForKey(splashscreenKey);
		try {
			type = Integer.parseInt(element.getElementForKey(splashscreenTypeKey)._foundCharacters);
		} catch (Exception e) {
		}
		return type;
	}
	
	/**
	 * Plain, unsuffixed "url" under "splashscreen", used when no suffixed variant exists.
	 */
	private String getSplashscreenUrl() {
		MMXMLElement splash = getContents().getElementForKey(splashscreenKey);
		MMXMLElement ee = (splash != null) ? splash.getElementForKey(splashscreenUrlKey) : null;
		return (ee != null) ? ee._foundCharacters : null;
	}
	
	/**
	 * Prefers a landscape/size/density-specific "url" variant; getImageValue already tries the
	 * density-only keys before this falls back to the plain url.
	 */
	public String getSplashscreenLandscapeUrl() {
		String url = getImageValue(
				getContents().getElementForKey(splashscreenKey), splashscreenUrlKey, Configuration.ORIENTATION_LANDSCAPE);		
		if (url == null) {
			url = getSplashscreenUrl();
		}
		return url;
	}
	
	public String getSplashscreenPortraitUrl() {
		String url = getImageValue(
				getContents().getElementForKey(splashscreenKey), splashscreenUrlKey, Configuration.ORIENTATION_PORTRAIT);		
		if (url == null) {
			url = getSplashscreenUrl();
		}
		return url;
	}
	
	/**
	 * Returns 3 when "splashscreen/duration" is missing or is not a long.
	 */
	public long getSplashscreenDuration() {
		long duration = 3;
		MMXMLElement element =
				getContents().getElementForKey(splashscreenKey);
		try {
			duration = Long.parseLong(element.getElementForKey(splashscreenDurationKey)._foundCharacters);
		} catch (Exception e) {
		}
		return duration;
	}

	/**
	 * Same parsing as getActivityPosition, but reads "splashscreen/position", with the screen
	 * centre as default.
	 */
	public Point getSplashscreenActivityPosition() {
		Point position = new Point(MMDevice.getScreenPixelWidth() / 2, MMDevice.getScreenPixelHeight() / 2);
		MMXMLElement element = getContents().getElementForKey(splashscreenKey);
		try {
			position = getPositionFromString(element.getElementForKey(positionKey)._foundCharacters);
		} catch (Exception e) {
		}
		return position;
	}

	/**
	 * Starts from the global activity type, so a splash screen without its own "activity" inherits
	 * it.
	 */
	public String getSplashscreenActivityType() {
		String type = getActivityType();
		MMXMLElement element = getContents().getElementForKey(splashscreenKey);
		try {
			type = element.getElementForKey(activityKey)._foundCharacters;
		} catch (Exception e) {
		}
		return type;
	}

	public int getSplashscreenBackgroundType() {
		int type = 0;
		MMXMLElement splashElement =
				getContents().getElementForKey(splashscreenKey);
		try {
			String path = splashscreenBackgroundKey + "/" + splashscreenBackgroundTypeKey;
			type = Integer.parseInt(splashElement.getElementForKeyPath(path)._foundCharacters);
		} catch (Exception e) {
		}
		return type;
	}
	
	/**
	 * A colour given without "#" gets one prepended, so "FF0000" becomes "#FF0000"; the default is
	 * white.
	 */
	public String getSplashscreenBackgroundColor() {
		String color = "#FFFFFF";
		MMXMLElement splashElement =
				getContents().getElementForKey(splashscreenKey);
		try {
			String path = splashscreenBackgroundKey + "/" + splashscreenBackgroundColorKey;
			color = splashElement.getElementForKeyPath(path)._foundCharacters;
			if (!color.startsWith("#")) {
				color = "#" + color;
			}
		} catch (Exception e) {
		}
		return color;
	}
	
	/**
	 * Each end defaults to white. If the start colour is read but the end colour is missing, the
	 * exception leaves colors[0] as configured and colors[1] white.
	 */
	public String[] getSplashscreenBackgroundGradientColors() {
		String[] colors = { "#FFFFFF", "#FFFFFF" };
		MMXMLElement splashElement =
				getContents().getElementForKey(splashscreenKey);
		try {
			String path = splashscreenBackgroundKey + "/" + splashscreenBackgroundGradientStartColorKey;
			colors[0] = splashElement.getElementForKeyPath(path)._foundCharacters;
			if (!colors[0].startsWith("#")) {
				colors[0] = "#" + colors[0];
			}
			path = splashscreenBackgroundKey + "/" + splashscreenBackgroundGradientEndColorKey;
			colors[1] = splashElement.getElementForKeyPath(path)._foundCharacters;
			if (!colors[1].startsWith("#")) {
				colors[1] = "#" + colors[1];
			}
		} catch (Exception e) {
		}
		return colors;
	}
	
	/**
	 * Returns 0 when "background/angle" is missing or not an integer.
	 */
	public int getSplashscreenBackgroundGradientAngle() {
		int angle = 0;
		MMXMLElement splashElement =
				getContents().getElementForKey(splashscreenKey);
		try {
			String path = splashscreenBackgroundKey + "/" + splashscreenBackgroundGradientAngleKey;
			angle = Integer.parseInt(splashElement.getElementForKeyPath(path)._foundCharacters);
		} catch (Exception e) {
		}
		return angle;
	}
	
	/**
	 * Returns null when the splash screen has no background image URL.
	 */
	public String getSplashscreenBackgroundImageUrl() {
		String url = null;
		MMXMLElement element =
				getContents().getElementForKey(splashscreenKey);
		try {
			String path = splashscreenBackgroundKey + "/" + splashscreenBackgroundImageUrlKey;
			url = element.getElementForKeyPath(path)._foundCharacters;
		} catch (Exception e) {
		}
		return url;
	}

	/**
	 * The list is cached on the first successful lookup; while "tabs" is missing, the lookup is
	 * repeated on each call and returns null.
	 */
	protected MMXMLElements getTabs() {
		MMXMLElement contents = getContents();
		if (_tabs == null && contents != null) {
			MMXMLElement tabs = contents.getElementForKey(tabsKey);
			if (tabs != null) {
				_tabs = tabs.getElementsForKey(tabKey);
			}
		}
		return _tabs;
	}

	/**
	 * Returns null for an index at or beyond the tab count, or when no tabs are configured.
	 */
	protected MMXMLElement getTab(int tab) {
		MMXMLElements tabs = getTabs();
		return  (tabs != null && tab < tabs.size()) ? tabs.get(tab) : null;
	} 

	/**
	 * The array is sized by getTabsCount, so it is empty when no tabs exist.
	 */
	public String[] getTabsNames() {
		String[] names = new String[getTabsCount()];
		for (int i = 0; i < names.length; ++i) {
			names[i] = getTabName(i); 			
		}
		return names;
	}

	public int getTabsCount() {
		MMXMLElements tabs = getTabs();
		return  (tabs != null) ? tabs.size() : 0;
	}

	/**
	 * Falls back to the global activity type. Together with getTabActivityType this forms the
	 * chain: tab, then "tabs", then "activityview", then "1".
	 */
	protected String getTabsActivityType() {
		String type = getActivityType();
		MMXMLElement contents = getContents();
		if (contents != null) {
			MMXMLElement element = contents.getElementForKey(tabsKey);
			try {
				type = element.getElementForKey(activityKey)._foundCharacters;
			} catch (Exception e) {
			}
		}
		return type;
	}

	/**
	 * Returns 1 when "tabs/preload" is missing or not an integer; getTabPreload overrides this per
	 * tab.
	 */
	protected int getTabsPreload() {
		int preload = 1;
		MMXMLElement contents = getContents();
		if (contents != null) {
			MMXMLElement element = contents.getElementForKey(tabsKey);
			try {
				preload = Integer.parseInt(element.getElementForKey(preloadKey)._foundCharacters);
			} catch (Exception e) {
			}
		}
		return preload;
	}

	public String getTabIconUrl(int tab) {
		MMXMLElements tabs = getTabs();
		String s = null;
		try {
			// An undefined orientation matches neither orientation case, so icon keys carry no
			// orientation suffix.
			s = getImageValue(tabs.get(tab), tabIconUrlKey, Configuration.ORIENTATION_UNDEFINED);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * A tab hides the tab bar only if its "tabbar" element's text is exactly "0". Indexes outside
	 * the range, and tabs without the element, report visible.
	 */
	public boolean isTabBarVisible(int menuindex) {
		boolean visible = true;
		if (menuindex >= 0 && menuindex < getTabsCount()) {
			MMXMLElements tabs = getTabs();
			visible =
					(tabs.get(menuindex).getElementForKey(tabbarVisibilityKey) != null) ? 
							!tabs.get(menuindex).getElementForKey(tabbarVisibilityKey)._foundCharacters.equals("0") : true;
		}
		return visible;
	}
	
	/**
	 * Has no try/catch, unlike most getters here: a missing tab or name element throws.
	 */
	public String getTabName(int tab) {
		MMXMLElements tabs = getTabs();
		return tabs.get(tab).getElementForKey(tabNameKey)._foundCharacters;
	}

	public String getTabUrl(int tab) {
		MMXMLElements tabs = getTabs();
		return tabs.get(tab).getElementForKey(tabUrlKey)._foundCharacters;
	}	

	/**
	 * Uses the tab's own "activity" when present, otherwise the tabs-level type.
	 */
	public String getTabActivityType(int tab) {
		String type = getTabsActivityType();
		MMXMLElements tabs = getTabs();
		try {
			type = tabs.get(tab).getElementForKey(activityKey)._foundCharacters;
		} catch (Exception e) {
		}
		return type;
	}

	public int getTabPreload(int tab) {
		int preload = getTabsPreload();
		MMXMLElements tabs = getTabs();
		try {
			preload = Integer.parseInt(tabs.get(tab).getElementForKey(preloadKey)._foundCharacters);
		} catch (Exception e) {
		}
		return preload;
	}
	
	/**
	 * Defaults to white and prefixes "#" when missing; the text colour below follows the same rule
	 * with a black default.
	 */
	public String getNoDataViewBackgroundColor() {
		String color = "#FFFFFF";
		MMXMLElement noDataViewElem = getContents().getElementForKey(noDataViewKey);
		try {
			color = noDataViewElem.getElementForKey(noDataViewBackgroundKey)._foundCharacters;
			if (!color.startsWith("#")) {
				color = "#" + color;
			}
		} catch (Exception e) {
		}
		return color;
	}
	
	public String getNoDataViewTextColor() {
		String color = "#000000";
		MMXMLElement noDataViewElem = getContents().getElementForKey(noDataViewKey);
		try {
			color = noDataViewElem.getElementForKey(noDataViewTextColorKey)._foundCharacters;
			if (!color.startsWith("#")) {
				color = "#" + color;
			}
		} catch (Exception e) {
		}
		return color;
	}
	
	private String getNoDataViewUrl() {
		MMXMLElement noDataViewElem = getContents().getElementForKey(noDataViewKey);
		String url = null;
		try {
			url = noDataViewElem.getElementForKey(noDataViewUrlKey)._foundCharacters;
		} catch (Exception e) {
		}
		return url;
	}
	
	/**
	 * Starts from the plain url and replaces it only when a landscape, size or density variant is
	 * found.
	 */
	public String getNodataViewLandscapeUrl() {
		MMXMLElement noDataViewElem = getContents().getElementForKey(noDataViewKey);
		String url = getNoDataViewUrl();
		try {
			String variant = getImageValue(noDataViewElem, noDataViewUrlKey, Configuration.ORIENTATION_LANDSCAPE);
			if (variant != null) url = variant;
		} catch (Exception e) {
		}
		return url;
	}
	
	public String getNodataViewPortraitUrl() {
		MMXMLElement noDataViewElem = getContents().getElementForKey(noDataViewKey);
		String url = getNoDataViewUrl();
		try {
			String variant = getImageValue(noDataViewElem, noDataViewUrlKey, Configuration.ORIENTATION_PORTRAIT);
			if (variant != null) url = variant;
		} catch (Exception e) {
		}
		return url;
	}
	
	/**
	 * Cached the same way as getTabs: only once the "widgets" element has been found.
	 */
	protected MMXMLElements getWidgets() {
		MMXMLElement contents = getContents();
		if (_widgets == null && contents != null) {
			MMXMLElement widgets = contents.getElementForKey(widgetsKey);
			if (widgets != null) {
				_widgets = widgets.getElementsForKey(widgetKey);
			}
		}
		return _widgets;
	}

	protected MMXMLElement getWidget(int widget) {
		MMXMLElements widgets = getWidgets();
		return  (widgets != null && widget < widgets.size()) ? widgets.get(widget) : null;
	}
	
	/**
	 * Compares each widget's "name" text with the given name and returns the first match, or null
	 * when none match or no widgets are configured.
	 */
	public MMXMLElement getWidget(String name) {
		MMXMLElements widgets = getWidgets();
		if (widgets == null) return null;
		for (MMXMLElement element : widgets) {
			if (element.getElementForKey(widgetNameKey)._foundCharacters.equals(name)) {
				return element;
			}
		}
		return null;
	}

	public int getWidgetsCount() {
		MMXMLElements widgets = getWidgets();
		return  (widgets != null) ? widgets.size() : 0;
	}

	/**
	 * Reads "strings/<key>"; returns null when either element is missing.
	 */
	public String getString(String key) {
		String res = null;
		try {
			res = getContents().getElementForKey("strings").getElementForKey(key)._foundCharacters;
		} catch (Exception e) {
		}
		return res;
	}
	
	/**
	 * The two fixed headers are inserted first, so a configured header with the same name replaces
	 * them. Each child of "headers" contributes its element name as the header name and its text
	 * as the value.
	 */
	public HashMap<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("x-mvolveapp", "1");
		headers.put("x-mvolveapp-cachedir", MMWebPageCache.getDir());
		MMXMLElement headerListElem = getContents().getElementForKey(headersKey);
		if (headerListElem != null) {
			for (int i = 0; i < headerListElem.getElementsCount(); ++i) {
				MMXMLElement elem = headerListElem.getElement(i);
				headers.put(elem.getName(), elem.getFoundCharacters());
			}
		}
		return headers;
	}

}
