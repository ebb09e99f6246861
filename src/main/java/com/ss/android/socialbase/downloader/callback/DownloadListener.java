/*
 * Lifecycle callbacks of a download, each given the DownloadInfo. The failure and both retry
 * callbacks also receive the DownloadException. ExtendedDownloadListener adds onIntercept, and
 * DownloadTask keeps these listeners per ListenerType.
 */
package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Receives the events of a download.
 */
public interface DownloadListener {
    void onPrepare(DownloadInfo info);

    void onStart(DownloadInfo info);

    void onProgress(DownloadInfo info);

    void onPause(DownloadInfo info);

    void onSuccess(DownloadInfo info);

    void onFailed(DownloadInfo info, DownloadException exception);

    void onCanceled(DownloadInfo info);

    void onFirstStart(DownloadInfo info);

    void onFirstSuccess(DownloadInfo info);

    void onRetry(DownloadInfo info, DownloadException exception);

    void onRetryDelay(DownloadInfo info, DownloadException exception);
}
