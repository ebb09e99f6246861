/*
 * Implementations are exposed to other processes through DownloadEventListenerStub, which is why
 * the arguments are the parcelable DownloadInfo and DownloadException plus an int status.
 */
package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Receives a download's status events, with the exception that caused one where there is one.
 */
public interface DownloadEventListener {
    void onEvent(DownloadInfo info, DownloadException exception, int status);
}
