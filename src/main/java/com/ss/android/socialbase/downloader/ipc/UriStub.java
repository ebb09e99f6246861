/*
 * Binder-side counterpart of UriAdapter: it exposes a local UriResolver so another process can
 * call resolve, which delegates directly to the local resolver.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.net.Uri;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlUriResolver;
import com.ss.android.socialbase.downloader.callback.UriResolver;

class UriStub extends AidlUriResolver.Stub {
    final UriResolver resolver;

    UriStub(UriResolver resolver) {
        super();
        this.resolver = resolver;
    }

    public Uri resolve(String first, String second) throws RemoteException {
        return this.resolver.resolve(first, second);
    }
}
