/*
 * Lets local code call a remote AidlChunkCalculator as an ordinary ChunkCalculator; it is the
 * calling counterpart of ChunkCalculatorStub.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlChunkCalculator;
import com.ss.android.socialbase.downloader.downloader.ChunkCalculator;

class ChunkCalculatorAdapter implements ChunkCalculator {
    final AidlChunkCalculator calculator;

    ChunkCalculatorAdapter(AidlChunkCalculator calculator) {
        super();
        this.calculator = calculator;
    }

    /**
     * A remote failure is logged, and 0 is returned as the chunk count.
     */
    public int calculateChunkCount(long length) {
        try {
            return this.calculator.calculateChunkCount(length);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            // Callers cannot tell a failed call from a remote calculator that really answered 0.
            return 0;
        }
    }
}
