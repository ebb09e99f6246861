/*
 * Its remote form is DownloadFilterStub, which wraps the remote callback before calling filter.
 */
package com.ss.android.socialbase.downloader.callback;

/**
 * Decides from the downloaded and total bytes whether a download is held; callback is called when the filter is done.
 */
public interface DownloadFilter {
    boolean filter(long current, long total, FilterCallback callback);
}
