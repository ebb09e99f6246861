package com.ss.android.socialbase.downloader.callback;

interface AidlInterceptCallback {
    void onCallback();
}
