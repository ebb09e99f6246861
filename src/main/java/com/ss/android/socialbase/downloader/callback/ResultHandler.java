/*
 * ResultHandlerStub and ResultHandlerAdapter carry it across processes, and the adapter turns
 * remote failures into false.
 */
package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Handles the result of a finished download.
 */
public interface ResultHandler {
    boolean shouldHandle(DownloadInfo info);

    boolean handle(DownloadInfo info);

    boolean isHandled(DownloadInfo info);
}
