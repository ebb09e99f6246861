package com.ss.android.socialbase.downloader.callback;

interface AidlChunkCalculator {
    int calculateChunkCount(long length);
}
