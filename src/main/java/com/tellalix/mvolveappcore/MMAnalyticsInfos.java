/*
 * Supplies the keys and site identifiers for analytics setup, with one getter for each.
 */
package com.tellalix.mvolveappcore;

public interface MMAnalyticsInfos {
	public String getGoogleKey();
	public String getFlurryKey();
	public String getXitiSubSiteId();
	public String getXitiSiteId();
	public String getXitiSubDomain();
}
