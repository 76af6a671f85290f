/*
 * Pairs a menu entry's configuration element with a defaults element. The factory returns null
 * when the configuration is null, so callers must check its result.
 */
package com.tellalix.mvolveapphybrid;

import com.tellalix.mvolveappcore.MMXMLElement;

public class MMMenuItem {
	protected MMXMLElement _configuration = null;
	protected MMXMLElement _defaults = null;
	
	protected MMMenuItem(MMXMLElement configuration, MMXMLElement defaults) {
		_configuration = configuration;
		_defaults = defaults;
	}

	public static MMMenuItem newItem(MMXMLElement configuration, MMXMLElement defaults) {
		if (configuration != null) {
			return new MMMenuItem(configuration, defaults);
		} 
		
		return null;
	}
}
