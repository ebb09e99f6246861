/*
 * DownloadFilterStub and FilterCallbackStub carry it between processes in either direction.
 */
package com.ss.android.socialbase.downloader.callback;

/**
 * Called back by a DownloadFilter when it is done.
 */
public interface FilterCallback {
    void onCallback();
}
