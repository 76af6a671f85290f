/*
 * Describes an app's push setup: enabled flag, notification hook, sender ID, icon, class opened on
 * click, and push type with UAS and MPE id/key pairs.
 */
package com.tellalix.mvolveappcore;

import android.content.Context;
import android.content.Intent;

public interface MMPushInfos {
	
	public enum MMPushType { MMPushTypeNone, MMPushTypeMPE, MMPushTypeUAS };
	
	boolean isPushEnabled();
	boolean onNotificationGenerated(Context context, Intent intent);
	
	String getSenderID();
	int getAppIconResourceId();
	Class<?> getOpeningClassWhenNotificationClicked();

	MMPushType getPushType();
	
	String getUASApplicationID();
	String getUASApplicationKey();
	
	String getMPEApplicationID();
	String getMPEApplicationKey();
}
