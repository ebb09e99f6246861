/*
 * Both values are ints, so amounts beyond Integer.MAX_VALUE cannot be reported.
 */
package com.ss.android.socialbase.downloader.callback;

/**
 * Receives progress as current and total.
 */
public interface ProgressListener {
    void onProgress(int current, int total);
}
