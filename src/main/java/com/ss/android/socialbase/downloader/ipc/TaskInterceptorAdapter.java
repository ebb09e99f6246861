/*
 * Client side of TaskInterceptorStub. The remote interceptor decides whether the task is held, and
 * it can later let the task go on through the binder callback built in intercept.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlTaskInterceptor;
import com.ss.android.socialbase.downloader.callback.InterceptCallback;
import com.ss.android.socialbase.downloader.callback.TaskInterceptor;

class TaskInterceptorAdapter implements TaskInterceptor {
    final AidlTaskInterceptor interceptor;

    TaskInterceptorAdapter(AidlTaskInterceptor interceptor) {
        super();
        this.interceptor = interceptor;
    }

    /**
     * The local callback is wrapped in InterceptCallbackStub so the remote side can call back. On
     * a remote failure, false is returned.
     */
    public boolean intercept(InterceptCallback callback) {
        try {
            // A null callback is passed as null, so the remote side gets nothing to call back.
            return this.interceptor.intercept(callback == null ? null : new InterceptCallbackStub(callback));
        }
        catch(RemoteException e) {
            e.printStackTrace();
            // A failed call returns the same false a remote interceptor would give, so the caller
            // cannot tell the two apart.
            return false;
        }
    }
}
