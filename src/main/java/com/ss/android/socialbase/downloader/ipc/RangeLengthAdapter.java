/*
 * Asks a provider in another process for a range length, passing both int arguments through
 * unchanged. A failed binder call yields 0 rather than an exception.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlRangeLengthProvider;
import com.ss.android.socialbase.downloader.downloader.RangeLengthProvider;

class RangeLengthAdapter implements RangeLengthProvider {
    final AidlRangeLengthProvider provider;

    RangeLengthAdapter(AidlRangeLengthProvider provider) {
        super();
        this.provider = provider;
    }

    public long getRangeLength(int first, int second) {
        try {
            return this.provider.getRangeLength(first, second);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
