/*
 * Base for menu widgets: it fixes the category to menu and declares no pre- or post-load items,
 * leaving everything else to subclasses.
 */
package com.tellalix.mvolveapphybrid;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMXMLElement;

public abstract class MMMenu extends MMWidget {
	protected MMMenu(MMXMLElement configuration, MMActivity activity) {
		super(configuration, activity);
	}

	@Override
	public MMWidgetCategory getCategory() {
		return MMWidgetCategory.MMWidgetCategoryMenu;
	}

	@Override
	public MMWidgetDownloadItems getPreLoads() {
		return null;
	}
	
	@Override
	public MMWidgetDownloadItems getPostLoads() {
		return null;
	}
}
