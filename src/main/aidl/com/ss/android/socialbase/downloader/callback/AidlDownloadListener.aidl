package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

interface AidlDownloadListener {
    int getListenerHashCode();
    void onPrepare(in DownloadInfo info);
    void onStart(in DownloadInfo info);
    void onProgress(in DownloadInfo info);
    void onPause(in DownloadInfo info);
    void onSuccess(in DownloadInfo info);
    void onFailed(in DownloadInfo info, in DownloadException exception);
    void onCanceled(in DownloadInfo info);
    void onFirstStart(in DownloadInfo info);
    void onIntercept(in DownloadInfo info);
    void onFirstSuccess(in DownloadInfo info);
    void onRetry(in DownloadInfo info, in DownloadException exception);
    void onRetryDelay(in DownloadInfo info, in DownloadException exception);
}
