/*
 * Implementations decide how the two strings combine into the returned Uri.
 */
package com.ss.android.socialbase.downloader.callback;

import android.net.Uri;

/**
 * Resolves the Uri of a download from two strings.
 */
public interface UriResolver {
    Uri resolve(String first, String second);
}
