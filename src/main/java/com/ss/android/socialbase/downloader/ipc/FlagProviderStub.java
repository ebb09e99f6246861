/*
 * Answers isEnabled calls from other processes by asking the wrapped local FlagProvider each time.
 * The flag's current value is read at call time, never cached.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlFlagProvider;
import com.ss.android.socialbase.downloader.callback.FlagProvider;

/**
 * Exposes a local FlagProvider over AIDL. Calls run on the binder thread with no catch.
 */
class FlagProviderStub extends AidlFlagProvider.Stub {
    final FlagProvider provider;

    FlagProviderStub(FlagProvider provider) {
        super();
        this.provider = provider;
    }

    public boolean isEnabled() throws RemoteException {
        return this.provider.isEnabled();
    }
}
