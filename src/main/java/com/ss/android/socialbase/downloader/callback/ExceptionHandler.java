/*
 * handle may throw DownloadException. ExceptionHandlerStub turns that into a RemoteException so
 * the failure can cross process boundaries.
 */
package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Handles a failed download; canHandle tells whether handle applies to it.
 */
public interface ExceptionHandler {
    void handle(DownloadInfo info) throws DownloadException;

    boolean canHandle(DownloadInfo info);
}
