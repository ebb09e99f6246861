/*
 * Crosses processes through TaskInterceptorStub and TaskInterceptorAdapter, and each of them wraps
 * the callback.
 */
package com.ss.android.socialbase.downloader.callback;

/**
 * Decides whether a task is held; callback is called when the interceptor lets it go on.
 */
public interface TaskInterceptor {
    boolean intercept(InterceptCallback callback);
}
