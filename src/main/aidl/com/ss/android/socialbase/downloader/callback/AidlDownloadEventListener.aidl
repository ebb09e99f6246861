package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

interface AidlDownloadEventListener {
    void onEvent(in DownloadInfo info, in DownloadException exception, int status);
}
