/*
 * Resolves a Uri through a resolver in another process, passing both strings unchanged. If the
 * binder call fails, the stack trace is printed and null is returned.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.net.Uri;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlUriResolver;
import com.ss.android.socialbase.downloader.callback.UriResolver;

class UriAdapter implements UriResolver {
    final AidlUriResolver resolver;

    UriAdapter(AidlUriResolver resolver) {
        super();
        this.resolver = resolver;
    }

    public Uri resolve(String first, String second) {
        Uri uri = null;
        try {
            uri = this.resolver.resolve(first, second);
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }

        return uri;
    }
}
