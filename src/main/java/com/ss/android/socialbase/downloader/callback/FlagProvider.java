/*
 * FlagProviderStub exposes an implementation to other processes over AIDL.
 */
package com.ss.android.socialbase.downloader.callback;

/**
 * Tells whether a feature of the download is enabled.
 */
public interface FlagProvider {
    boolean isEnabled();
}
