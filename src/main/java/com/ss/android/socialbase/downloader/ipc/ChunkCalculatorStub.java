/*
 * Server side of the chunk count call. The binder delivers a request from another process, and the
 * wrapped local calculator's answer goes back unchanged. ChunkCalculatorAdapter is the calling
 * side.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlChunkCalculator;
import com.ss.android.socialbase.downloader.downloader.ChunkCalculator;

/**
 * Exposes a local ChunkCalculator over AIDL. Calls run on the binder thread with no catch.
 */
class ChunkCalculatorStub extends AidlChunkCalculator.Stub {
    final ChunkCalculator calculator;

    ChunkCalculatorStub(ChunkCalculator calculator) {
        super();
        this.calculator = calculator;
    }

    public int calculateChunkCount(long length) throws RemoteException {
        return this.calculator.calculateChunkCount(length);
    }
}
