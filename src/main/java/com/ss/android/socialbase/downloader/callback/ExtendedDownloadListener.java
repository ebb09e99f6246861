/*
 * Adds one interception callback, given only the DownloadInfo, to DownloadListener's events.
 */
package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * A DownloadListener that is also told when an interceptor holds the download.
 */
public interface ExtendedDownloadListener extends DownloadListener {
    void onIntercept(DownloadInfo info);
}
