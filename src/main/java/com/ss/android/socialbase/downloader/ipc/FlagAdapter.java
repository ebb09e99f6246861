/*
 * Reads a boolean flag from a provider in another process. If the binder call fails, the stack
 * trace is printed and the flag reads as disabled (false).
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlFlagProvider;
import com.ss.android.socialbase.downloader.callback.FlagProvider;

class FlagAdapter implements FlagProvider {
    final AidlFlagProvider provider;

    FlagAdapter(AidlFlagProvider provider) {
        super();
        this.provider = provider;
    }

    public boolean isEnabled() {
        try {
            return this.provider.isEnabled();
        }
        catch(RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
