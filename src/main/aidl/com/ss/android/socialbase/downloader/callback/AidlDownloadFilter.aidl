package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.callback.AidlFilterCallback;

interface AidlDownloadFilter {
    boolean filter(long current, long total, AidlFilterCallback callback);
}
