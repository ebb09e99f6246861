/*
 * DownloadTask holds one, and ChunkCalculatorStub and ChunkCalculatorAdapter carry it across
 * processes.
 */
package com.ss.android.socialbase.downloader.downloader;

/**
 * Gives the number of chunks a download of the given length is split into.
 */
public interface ChunkCalculator {
    int calculateChunkCount(long length);
}
