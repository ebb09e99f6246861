/*
 * Receives event calls from another process and forwards them to the wrapped local listener.
 * DownloadInfo and DownloadException have already been unparceled by then. When the call comes
 * from another process, the DownloadException holds the remote message and code but no cause.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlDownloadEventListener;
import com.ss.android.socialbase.downloader.callback.DownloadEventListener;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Exposes a local DownloadEventListener over AIDL. Calls run on the binder thread with no catch.
 */
class DownloadEventListenerStub extends AidlDownloadEventListener.Stub {
    final DownloadEventListener listener;

    DownloadEventListenerStub(DownloadEventListener listener) {
        super();
        this.listener = listener;
    }

    public void onEvent(DownloadInfo info, DownloadException exception, int status) throws RemoteException {
        this.listener.onEvent(info, exception, status);
    }
}
