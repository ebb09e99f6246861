package com.ss.android.socialbase.downloader.callback;

interface AidlProgressListener {
    void onProgress(int current, int total);
}
