/*
 * Runs a download filter that lives in another process, passing the current and total positions
 * and the optional callback. A failed binder call makes the filter return false.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlDownloadFilter;
import com.ss.android.socialbase.downloader.callback.DownloadFilter;
import com.ss.android.socialbase.downloader.callback.FilterCallback;

class RemoteFilterAdapter implements DownloadFilter {
    final AidlDownloadFilter filter;

    RemoteFilterAdapter(AidlDownloadFilter filter) {
        super();
        this.filter = filter;
    }

    public boolean filter(long current, long total, FilterCallback callback) {
        try {
            // The local callback is wrapped in a binder stub so the remote filter can call back
            // into this process; a null callback stays null.
            return this.filter.filter(current, total, callback == null ? null : new FilterCallbackStub(callback));
        }
        catch(RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
