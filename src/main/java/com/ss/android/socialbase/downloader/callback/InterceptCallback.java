/*
 * Crosses processes as InterceptCallbackStub or as TaskInterceptorStub's wrapper.
 */
package com.ss.android.socialbase.downloader.callback;

/**
 * Called back by a TaskInterceptor when it lets the task go on.
 */
public interface InterceptCallback {
    void onCallback();
}
