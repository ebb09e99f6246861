package com.ss.android.socialbase.downloader.callback;

import com.ss.android.socialbase.downloader.callback.AidlInterceptCallback;

interface AidlTaskInterceptor {
    boolean intercept(AidlInterceptCallback callback);
}
