package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

interface AidlMonitorDepend {
    void monitorEvent(int type, in DownloadInfo info, String event, String extra);
    String getEventPage();
    boolean isMonitorEnabled(boolean defaultValue);
}
