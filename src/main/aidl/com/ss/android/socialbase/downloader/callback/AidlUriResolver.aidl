package com.ss.android.socialbase.downloader.callback;

import android.net.Uri;

interface AidlUriResolver {
    Uri resolve(String first, String second);
}
