/*
 * DownloadTask holds one, and RangeLengthProviderStub exposes it to other processes.
 */
package com.ss.android.socialbase.downloader.downloader;

/**
 * Gives the length of a download range from two ints.
 */
public interface RangeLengthProvider {
    long getRangeLength(int first, int second);
}
