package com.ss.android.socialbase.downloader.callback;

interface AidlFilterCallback {
    void onCallback();
}
