/*
 * Menu item subtype with the same configuration and defaults; newItem never creates it.
 */
package com.tellalix.mvolveapphybrid;

import com.tellalix.mvolveappcore.MMXMLElement;

public class MMMenuSection extends MMMenuItem {
	protected MMMenuSection(MMXMLElement configuration, MMXMLElement defaults) {
		super(configuration, defaults);
	}
}
