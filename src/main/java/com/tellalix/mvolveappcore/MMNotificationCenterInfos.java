/*
 * Supplies styling for a list of read or unread items: even and odd cell backgrounds, status
 * images, and colors, fonts and label for cells and header.
 */
package com.tellalix.mvolveappcore;

public interface MMNotificationCenterInfos {
    int getBackgroundCellResourceEven();
    int getBackgroundCellResourceOdd();
    int getImageResourceForReadStatus();
    int getImageResourceForUnreadStatus();
    int getSubtitleCellTextColor();
    String getSubtitleCellTextFont();
    int getTitleCellTextColor();
    String getTitleCellTextFont();
    int getTitleTextColor();
    String getTitleTextFont();
    int getHeaderBackGroundColor();
    String getTitleLabel();
}
