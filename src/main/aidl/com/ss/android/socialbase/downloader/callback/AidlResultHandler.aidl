package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

interface AidlResultHandler {
    boolean shouldHandle(in DownloadInfo info);
    boolean handle(in DownloadInfo info);
    boolean isHandled(in DownloadInfo info);
}
