/*
 * monitorEvent carries an int type with the download and two strings. isMonitorEnabled is given a
 * boolean defaultValue by its caller.
 */
package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Receives a download's monitor events and says whether monitoring is on.
 */
public interface MonitorDepend {
    void monitorEvent(int type, DownloadInfo info, String event, String extra);

    String getEventPage();

    boolean isMonitorEnabled(boolean defaultValue);
}
