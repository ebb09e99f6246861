package com.ss.android.socialbase.downloader.callback;

interface AidlRangeLengthProvider {
    long getRangeLength(int first, int second);
}
