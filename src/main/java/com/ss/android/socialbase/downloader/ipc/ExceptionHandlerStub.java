/*
 * Binder-side wrapper for an ExceptionHandler that another process calls. canHandle is forwarded
 * unchanged. handle converts the checked DownloadException, which this override cannot declare,
 * into a RemoteException.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlExceptionHandler;
import com.ss.android.socialbase.downloader.callback.ExceptionHandler;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Exposes a local ExceptionHandler over AIDL. Calls run on the binder thread; a DownloadException
 * from handle leaves as a RemoteException carrying it as cause.
 */
class ExceptionHandlerStub extends AidlExceptionHandler.Stub {
    final ExceptionHandler handler;

    ExceptionHandlerStub(ExceptionHandler handler) {
        super();
        this.handler = handler;
    }

    public void handle(DownloadInfo info) throws RemoteException {
        try {
            this.handler.handle(info);
        }
        catch(DownloadException e) {
            // The cast is needed because initCause returns Throwable. The message is the
            // DownloadException's own, which for one built from a cause is that cause's toString.
            throw (RemoteException) new RemoteException(e.getMessage()).initCause(e);
        }
    }

    public boolean canHandle(DownloadInfo info) throws RemoteException {
        return this.handler.canHandle(info);
    }
}
