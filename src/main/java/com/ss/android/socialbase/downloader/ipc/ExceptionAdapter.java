/*
 * Lets a local download consult an exception handler that lives in another process. Both calls
 * forward to the AIDL handler, but the two methods treat a failed binder call differently.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlExceptionHandler;
import com.ss.android.socialbase.downloader.callback.ExceptionHandler;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

final class ExceptionAdapter implements ExceptionHandler {
    final AidlExceptionHandler handler;

    ExceptionAdapter(AidlExceptionHandler handler) {
        super();
        this.handler = handler;
    }

    public void handle(DownloadInfo info) throws DownloadException {
        try {
            this.handler.handle(info);
        }
        catch(RemoteException e) {
            // A failed binder call surfaces as a DownloadException with code 1008, so callers of
            // handle see the failure through the declared exception type.
            throw new DownloadException(1008, e);
        }
    }

    public boolean canHandle(DownloadInfo info) {
        try {
            return this.handler.canHandle(info);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            // canHandle instead reports false, so a failed binder call reads as "cannot handle"
            // rather than as an error.
            return false;
        }
    }
}
