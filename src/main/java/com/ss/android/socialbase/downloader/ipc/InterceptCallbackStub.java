/*
 * The binder object TaskInterceptorAdapter sends to a remote interceptor. When the remote side
 * calls onCallback, the local InterceptCallback wrapped here is run.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlInterceptCallback;
import com.ss.android.socialbase.downloader.callback.InterceptCallback;

/**
 * Exposes a local InterceptCallback over AIDL. Calls run on the binder thread with no catch.
 */
class InterceptCallbackStub extends AidlInterceptCallback.Stub {
    final InterceptCallback callback;

    InterceptCallbackStub(InterceptCallback callback) {
        super();
        this.callback = callback;
    }

    public void onCallback() throws RemoteException {
        this.callback.onCallback();
    }
}
