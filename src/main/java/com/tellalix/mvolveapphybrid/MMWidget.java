/*
 * Base for widgets built from an XML configuration element. newInstance reads a class name from
 * the element and builds that subclass through reflection. The subclass constructor then reads the
 * widget name from the same element. Subclasses report a category, show and hide themselves in a
 * view group, and list the pictures and videos to fetch before and after loading, through
 * MMWidgetDownloadItems.
 */
package com.tellalix.mvolveapphybrid;

import android.graphics.Point;
import android.view.ViewGroup;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.util.ArrayList;

public abstract class MMWidget {
	// Constants
	private static String	CLASS_KEY	= "class";
	private static String	NAME_KEY	= "name";
	
	// State
	MMActivity				_activity		= null;
	MMXMLElement			_configuration	= null;
	/**
	 * Stays "undefined" when the configuration is null or has no name element.
	 */
	String					_name			= "undefined";

	// Constructor - Constructeur
	public MMWidget(MMXMLElement configuration, MMActivity activity) {
		_activity = activity;
		_configuration = configuration;
		if (_configuration != null) {
			MMXMLElement nm = configuration.getElementForKey(NAME_KEY);
			if (nm != null) {
				_name = nm.getFoundCharacters();
			}
		}
	}

	// Usefull
	public static MMWidget newInstance(MMXMLElement configuration, MMActivity activity) {
		// Returns null when the element has no class child, and also when anything fails: a null
		// configuration, an unknown class name, or a class that is not an MMWidget. Failures are
		// only printed.
		try {
			MMXMLElement nm = configuration.getElementForKey(CLASS_KEY);
			if (nm != null) {
				Class<?>[] types = {MMXMLElement.class, MMActivity.class};
				return (MMWidget) MMReflection.newInstance(nm.getFoundCharacters(), types, configuration, activity);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public MMActivity getActivity() {
		return _activity;
	}
	public MMXMLElement getConfiguration() {
		return _configuration;
	}
	public enum				MMWidgetCategory {
		MMWidgetCategoryNone, MMWidgetCategoryMenu, MMWidgetCategoryProgress,
	}
	public String getName() {
		return _name;
	}
	public abstract MMWidgetCategory getCategory();

	// Events <-> Evénements
	public abstract void show(ViewGroup region);
	public abstract void show(Point positions, ViewGroup region);
	public abstract void hide(ViewGroup region);

	// Pre-Post load
	public enum				MMWidgetDownloadItemType {
		MMWidgetDownloadItemTypeNone, MMWidgetDownloadItemTypePicture, MMWidgetDownloadItemTypeVideo
	}
	public static class MMWidgetDownloadItem {
		protected MMWidgetDownloadItemType	_type	= MMWidgetDownloadItemType.MMWidgetDownloadItemTypeNone;
		protected String					_key	= null;
		protected String					_url	= null;
		protected MMWidgetDownloadItem(MMWidgetDownloadItemType type, String key, String url) {
			_type = type;
			_key = key;
			_url = url;
		}
		public static MMWidgetDownloadItem newPictureItem(String key, String url) {
			return new MMWidgetDownloadItem(MMWidgetDownloadItemType.MMWidgetDownloadItemTypePicture, key, url);
		}
		public static MMWidgetDownloadItem newVideoItem(String key, String url) {
			return new MMWidgetDownloadItem(MMWidgetDownloadItemType.MMWidgetDownloadItemTypeVideo, key, url);
		}
		public MMWidgetDownloadItemType getType() {
			return _type;
		}
		public String getKey() {
			return _key;
		}
		public String getUrl() {
			return _url;
		}
	}
	/**
	 * This class is inner rather than static, so an instance can only be created through an
	 * MMWidget, for example from inside a subclass's getPreLoads.
	 */
	public class MMWidgetDownloadItems {
		protected ArrayList<MMWidgetDownloadItem>	_items	= new ArrayList<MMWidget.MMWidgetDownloadItem>();
		
		public	Integer				getItemsCount(){
			return _items.size();
		}
		public	void				addPicture(String key, String url){
			// An entry whose key or url is empty, as judged by MMString.isEmpty, is dropped
			// without notice, so getItemsCount counts only accepted items.
			if(!MMString.isEmpty(key) && !MMString.isEmpty(url)){
				_items.add(MMWidgetDownloadItem.newPictureItem(key, url));
			}
		}
		public	void				addVideo(String key, String url){
			if(!MMString.isEmpty(key) && !MMString.isEmpty(url)){
				_items.add(MMWidgetDownloadItem.newVideoItem(key, url));
			}
		}
		public	MMWidgetDownloadItem	getItem(Integer id){
			// An id at or past the item count gives null instead of an exception; with two items,
			// getItem(2) returns null.
			return id < _items.size()?_items.get(id):null;
		}
	}
	public abstract MMWidgetDownloadItems getPreLoads(); // Preload items
	public abstract MMWidgetDownloadItems getPostLoads(); // Postload items
}
