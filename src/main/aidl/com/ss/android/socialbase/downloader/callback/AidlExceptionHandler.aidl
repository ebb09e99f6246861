package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

interface AidlExceptionHandler {
    void handle(in DownloadInfo info);
    boolean canHandle(in DownloadInfo info);
}
