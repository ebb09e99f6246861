/*
 * Runs a local DownloadFilter for another process, translating the remote AidlFilterCallback into
 * the local FilterCallback the filter expects. The filter's boolean goes back to the caller
 * unchanged.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlDownloadFilter;
import com.ss.android.socialbase.downloader.callback.DownloadFilter;
import com.ss.android.socialbase.downloader.callback.AidlFilterCallback;
import com.ss.android.socialbase.downloader.callback.FilterCallback;

/**
 * Exposes a local DownloadFilter over AIDL. Calls run on the binder thread with no catch. The
 * remote callback is handed to the filter as a FilterCallback whose remote failures are logged.
 */
class DownloadFilterStub extends AidlDownloadFilter.Stub {
    final DownloadFilter filter;

    DownloadFilterStub(DownloadFilter filter) {
        super();
        this.filter = filter;
    }

    public boolean filter(long current, long total, final AidlFilterCallback callback) throws RemoteException {
        // A null remote callback stays null, so the filter must accept having no callback.
        // Otherwise, each onCallback on the wrapper becomes a binder call back to the remote side.
        return this.filter.filter(current, total, callback == null ? null : new FilterCallback() {
            public void onCallback() {
                try {
                    callback.onCallback();
                }
                catch(RemoteException e) {
                    // A failed call back, for example to a process that has died, is only logged,
                    // so whoever invoked onCallback never sees it.
                    e.printStackTrace();
                }
            }
        });
    }
}
