/*
 * Exposes a local ResultHandler as an AIDL binder object, so another process can ask whether to
 * handle a download, handle it, and check whether it was handled. Each call delegates straight to
 * the local handler, and exceptions it throws are not caught here.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlResultHandler;
import com.ss.android.socialbase.downloader.callback.ResultHandler;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

class ResultHandlerStub extends AidlResultHandler.Stub {
    final ResultHandler handler;

    ResultHandlerStub(ResultHandler handler) {
        super();
        this.handler = handler;
    }

    public boolean shouldHandle(DownloadInfo info) throws RemoteException {
        return this.handler.shouldHandle(info);
    }

    public boolean handle(DownloadInfo info) throws RemoteException {
        return this.handler.handle(info);
    }

    public boolean isHandled(DownloadInfo info) throws RemoteException {
        return this.handler.isHandled(info);
    }
}
