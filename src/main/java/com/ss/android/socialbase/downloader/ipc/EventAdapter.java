/*
 * Adapts a remote AIDL download event listener to the local DownloadEventListener interface, so a
 * task rebuilt in this process can report events across the binder. A failed remote call is
 * printed and dropped.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlDownloadEventListener;
import com.ss.android.socialbase.downloader.callback.DownloadEventListener;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

class EventAdapter implements DownloadEventListener {
    final AidlDownloadEventListener listener;

    EventAdapter(AidlDownloadEventListener listener) {
        super();
        this.listener = listener;
    }

    public void onEvent(DownloadInfo info, DownloadException exception, int status) {
        // A null info ends the call before any binder traffic, so events without a DownloadInfo
        // never reach the remote listener.
        if(info == null) {
            return;
        }

        try {
            this.listener.onEvent(info, exception, status);
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
    }
}
