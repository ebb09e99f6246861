/*
 * Lets another process signal a local FilterCallback: each onCallback the binder delivers is
 * forwarded straight to the wrapped callback.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlFilterCallback;
import com.ss.android.socialbase.downloader.callback.FilterCallback;

/**
 * Exposes a local FilterCallback over AIDL. Calls run on the binder thread with no catch.
 */
class FilterCallbackStub extends AidlFilterCallback.Stub {
    final FilterCallback callback;

    FilterCallbackStub(FilterCallback callback) {
        super();
        this.callback = callback;
    }

    public void onCallback() throws RemoteException {
        this.callback.onCallback();
    }
}
