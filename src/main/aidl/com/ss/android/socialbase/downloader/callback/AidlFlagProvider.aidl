package com.ss.android.socialbase.downloader.callback;

interface AidlFlagProvider {
    boolean isEnabled();
}
