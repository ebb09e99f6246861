/*
 * Answers getRangeLength calls from another process by passing both ints, in the same order, to
 * the wrapped local provider and returning its long.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlRangeLengthProvider;
import com.ss.android.socialbase.downloader.downloader.RangeLengthProvider;

/**
 * Exposes a local RangeLengthProvider over AIDL. Calls run on the binder thread with no catch.
 */
class RangeLengthProviderStub extends AidlRangeLengthProvider.Stub {
    final RangeLengthProvider provider;

    RangeLengthProviderStub(RangeLengthProvider provider) {
        super();
        this.provider = provider;
    }

    public long getRangeLength(int first, int second) throws RemoteException {
        return this.provider.getRangeLength(first, second);
    }
}
