/*
 * Client side of ResultHandlerStub. Each of the three queries becomes one binder call to the
 * remote handler with the same DownloadInfo, which is parceled for the trip.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlResultHandler;
import com.ss.android.socialbase.downloader.callback.ResultHandler;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Local view of a remote ResultHandler. All three methods log a RemoteException and return false,
 * so a dead remote handler reads as "not applicable, not handled".
 */
class ResultHandlerAdapter implements ResultHandler {
    final AidlResultHandler handler;

    ResultHandlerAdapter(AidlResultHandler handler) {
        super();
        this.handler = handler;
    }

    public boolean shouldHandle(DownloadInfo info) {
        try {
            return this.handler.shouldHandle(info);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            // false here makes a dead remote handler read as not wanting this download.
            return false;
        }
    }

    public boolean handle(DownloadInfo info) {
        try {
            return this.handler.handle(info);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            // Callers cannot tell a failed handle call from a handler that ran and returned false.
            return false;
        }
    }

    public boolean isHandled(DownloadInfo info) {
        try {
            return this.handler.isHandled(info);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            // After a remote failure, a download checked with isHandled looks unhandled, even if
            // the remote side had handled it.
            return false;
        }
    }
}
