/*
 * Runs a local TaskInterceptor for another process and hands it a callback that reaches back into
 * that process when the interceptor lets the task go on.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlTaskInterceptor;
import com.ss.android.socialbase.downloader.callback.TaskInterceptor;
import com.ss.android.socialbase.downloader.callback.AidlInterceptCallback;
import com.ss.android.socialbase.downloader.callback.InterceptCallback;

/**
 * Exposes a local TaskInterceptor over AIDL. Calls run on the binder thread with no catch. The
 * remote callback is handed to the interceptor as an InterceptCallback whose remote failures are
 * logged.
 */
class TaskInterceptorStub extends AidlTaskInterceptor.Stub {
    final TaskInterceptor interceptor;

    TaskInterceptorStub(TaskInterceptor interceptor) {
        super();
        this.interceptor = interceptor;
    }

    public boolean intercept(final AidlInterceptCallback callback) throws RemoteException {
        // A null remote callback is passed on as null, so the interceptor must cope with having
        // none.
        return this.interceptor.intercept(callback == null ? null : new InterceptCallback() {
            public void onCallback() {
                try {
                    // Each onCallback is one binder call, so calling it several times makes that
                    // many remote calls.
                    callback.onCallback();
                }
                catch(RemoteException e) {
                    // If the remote process has died, the call is only logged and onCallback
                    // returns normally.
                    e.printStackTrace();
                }
            }
        });
    }
}
