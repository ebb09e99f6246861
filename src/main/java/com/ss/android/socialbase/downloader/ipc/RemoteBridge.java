/*
 * Translates download tasks and their callbacks in both directions across a process boundary. Some
 * methods turn local objects into AIDL stubs that delegate to the local object. Others, together
 * with convertTask and the adapter classes, turn AIDL proxies back into local interfaces whose
 * failed binder calls are printed and mapped to defaults such as null or false. wrapDownloadTask
 * and convertTask are a pair: the first exposes a task's getters remotely, and the second reads
 * those getters to rebuild an equivalent task in the other process. Listeners keep their key
 * through getListenerHashCode, which reports the original local listener's hash code.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.callback.AidlChunkCalculator;
import com.ss.android.socialbase.downloader.callback.AidlDownloadEventListener;
import com.ss.android.socialbase.downloader.callback.AidlDownloadFilter;
import com.ss.android.socialbase.downloader.callback.AidlDownloadListener;
import com.ss.android.socialbase.downloader.callback.AidlExceptionHandler;
import com.ss.android.socialbase.downloader.callback.AidlFlagProvider;
import com.ss.android.socialbase.downloader.callback.AidlJsonConfigHandler;
import com.ss.android.socialbase.downloader.callback.AidlMonitorDepend;
import com.ss.android.socialbase.downloader.callback.AidlProgressListener;
import com.ss.android.socialbase.downloader.callback.AidlRangeLengthProvider;
import com.ss.android.socialbase.downloader.callback.AidlResultHandler;
import com.ss.android.socialbase.downloader.callback.AidlTaskInterceptor;
import com.ss.android.socialbase.downloader.callback.AidlUriResolver;
import com.ss.android.socialbase.downloader.callback.DownloadEventListener;
import com.ss.android.socialbase.downloader.callback.DownloadFilter;
import com.ss.android.socialbase.downloader.callback.DownloadListener;
import com.ss.android.socialbase.downloader.callback.ExceptionHandler;
import com.ss.android.socialbase.downloader.callback.ExtendedDownloadListener;
import com.ss.android.socialbase.downloader.callback.FlagProvider;
import com.ss.android.socialbase.downloader.callback.JsonConfigHandler;
import com.ss.android.socialbase.downloader.callback.MonitorDepend;
import com.ss.android.socialbase.downloader.callback.ProgressListener;
import com.ss.android.socialbase.downloader.callback.ResultHandler;
import com.ss.android.socialbase.downloader.callback.TaskInterceptor;
import com.ss.android.socialbase.downloader.callback.UriResolver;
import com.ss.android.socialbase.downloader.constants.ListenerType;
import com.ss.android.socialbase.downloader.downloader.ChunkCalculator;
import com.ss.android.socialbase.downloader.downloader.RangeLengthProvider;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.AidlDownloadTask;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

/**
 * Converts download tasks and their callbacks between local objects and their AIDL forms.
 */
public final class RemoteBridge {
    /**
     * Shared by every listener stub that wrapSubCallback builds with inMainThread set. Posted
     * runnables run on the main thread in the order they were posted, so events keep their order.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null in gives null out. Otherwise calls go through UriAdapter, which returns null when the
     * binder call fails.
     */
    public static UriResolver wrapUriResolver(final AidlUriResolver resolver) {
        if (resolver == null) {
            return null;
        }
        return new UriAdapter(resolver);
    }

    /**
     * Exposes a local listener over AIDL; when inMainThread is set, every event is posted to the main thread.
     */
    public static AidlDownloadListener wrapSubCallback(final DownloadListener listener, final boolean inMainThread) {
        if (listener == null) {
            return null;
        }
        // Calls from another process into this stub arrive on a binder thread. Each inMainThread
        // branch either hops to the main thread or calls the listener right there.
        return new AidlDownloadListener.Stub() {
            // Reports the wrapped listener's own hash code, not the stub's. convertTask and
            // registerCallbacks use it as the listener's key in the rebuilt task.
            public int getListenerHashCode() throws RemoteException {
                return listener.hashCode();
            }

            public void onPrepare(final DownloadInfo info) throws RemoteException {
                if (inMainThread) {
                    // post returns at once, so this binder call ends before the listener runs. An
                    // exception the listener throws then surfaces on the main thread, not in this
                    // call.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onPrepare(info);
                        }
                    });
                }
                else {
                    // Without inMainThread the listener runs synchronously on the thread that
                    // delivered the call.
                    listener.onPrepare(info);
                }
            }

            public void onStart(final DownloadInfo info) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onStart(info);
                        }
                    });
                }
                else {
                    listener.onStart(info);
                }
            }

            // Progress can be reported often; with inMainThread each call posts its own Runnable,
            // so updates queue up on the main thread rather than merging.
            public void onProgress(final DownloadInfo info) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onProgress(info);
                        }
                    });
                }
                else {
                    listener.onProgress(info);
                }
            }

            public void onPause(final DownloadInfo info) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onPause(info);
                        }
                    });
                }
                else {
                    listener.onPause(info);
                }
            }

            public void onSuccess(final DownloadInfo info) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onSuccess(info);
                        }
                    });
                }
                else {
                    listener.onSuccess(info);
                }
            }

            // info and exception are final so the posted Runnable can capture them; the listener
            // receives them after this method has returned.
            public void onFailed(final DownloadInfo info, final DownloadException exception) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onFailed(info, exception);
                        }
                    });
                }
                else {
                    listener.onFailed(info, exception);
                }
            }

            public void onCanceled(final DownloadInfo info) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onCanceled(info);
                        }
                    });
                }
                else {
                    listener.onCanceled(info);
                }
            }

            public void onFirstStart(final DownloadInfo info) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onFirstStart(info);
                        }
                    });
                }
                else {
                    listener.onFirstStart(info);
                }
            }

            public void onIntercept(final DownloadInfo info) throws RemoteException {
                // The event reaches only listeners that implement ExtendedDownloadListener; for
                // any other listener it is silently ignored.
                if (listener instanceof ExtendedDownloadListener) {
                    if (inMainThread) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                ((ExtendedDownloadListener)listener).onIntercept(info);
                            }
                        });
                    }
                    else {
                        ((ExtendedDownloadListener)listener).onIntercept(info);
                    }
                }
            }

            public void onFirstSuccess(final DownloadInfo info) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onFirstSuccess(info);
                        }
                    });
                }
                else {
                    listener.onFirstSuccess(info);
                }
            }

            public void onRetry(final DownloadInfo info, final DownloadException exception) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onRetry(info, exception);
                        }
                    });
                }
                else {
                    listener.onRetry(info, exception);
                }
            }

            public void onRetryDelay(final DownloadInfo info, final DownloadException exception) throws RemoteException {
                if (inMainThread) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onRetryDelay(info, exception);
                        }
                    });
                }
                else {
                    listener.onRetryDelay(info, exception);
                }
            }
        };
    }

    /**
     * Each getter reads the task at call time, so a change made to the task later is seen by the
     * next remote call. Each non-null callback is wrapped in a binder stub that delegates to it.
     */
    public static AidlDownloadTask wrapDownloadTask(final DownloadTask task) {
        return new AidlDownloadTask.Stub() {
            public AidlChunkCalculator getChunkCalculator() throws RemoteException {
                ChunkCalculator calculator = task.getChunkCalculator();
                // A null callback stays null instead of being wrapped, so convertTask passes null
                // to the matching setter.
                return calculator == null ? null : new ChunkCalculatorStub(calculator);
            }

            public AidlResultHandler getResultHandler() throws RemoteException {
                ResultHandler handler = task.getResultHandler();
                return handler == null ? null : new ResultHandlerStub(handler);
            }

            public AidlJsonConfigHandler getJsonConfigHandler() throws RemoteException {
                JsonConfigHandler handler = task.getJsonConfigHandler();
                return handler == null ? null : new JsonConfigHandlerStub(handler);
            }

            public AidlUriResolver getUriResolver() throws RemoteException {
                UriResolver resolver = task.getUriResolver();
                return resolver == null ? null : new UriStub(resolver);
            }

            public AidlRangeLengthProvider getRangeLengthProvider() throws RemoteException {
                RangeLengthProvider provider = task.getRangeLengthProvider();
                return provider == null ? null : new RangeLengthProviderStub(provider);
            }

            public AidlDownloadFilter getDownloadFilter() throws RemoteException {
                DownloadFilter filter = task.getDownloadFilter();
                return filter == null ? null : new DownloadFilterStub(filter);
            }

            public AidlExceptionHandler getExceptionHandler() throws RemoteException {
                ExceptionHandler handler = task.getExceptionHandler();
                return handler == null ? null : new ExceptionHandlerStub(handler);
            }

            public AidlFlagProvider getFlagProvider() throws RemoteException {
                FlagProvider provider = task.getFlagProvider();
                return provider == null ? null : new FlagProviderStub(provider);
            }

            public AidlDownloadListener getSingleListener(int type) throws RemoteException {
                // type arrives as a ListenerType ordinal, which is how convertTask sends it;
                // IpcHelper.toListenerType maps it back for the lookup.
                DownloadListener listener = task.getSingleListener(IpcHelper.toListenerType(type));
                // Only SUB listeners are called on the binder thread
                boolean inMainThread = type != ListenerType.SUB.ordinal();
                // wrapSubCallback returns null for a missing listener, which makes convertTask
                // skip that slot.
                return wrapSubCallback(listener, inMainThread);
            }

            public AidlDownloadEventListener getEventListener() throws RemoteException {
                DownloadEventListener listener = task.getEventListener();
                return listener == null ? null : new DownloadEventListenerStub(listener);
            }

            public AidlTaskInterceptor getTaskInterceptor() throws RemoteException {
                TaskInterceptor interceptor = task.getTaskInterceptor();
                return interceptor == null ? null : new TaskInterceptorStub(interceptor);
            }

            // index is a position in the SparseArray, not a key. keyAt turns it into a key, so
            // indexes 0 to size-1 visit every listener in ascending key order. For example, with
            // keys 17 and 42, index 1 yields the listener stored at key 42.
            public AidlDownloadListener getListener(int type, int index) throws RemoteException {
                SparseArray<DownloadListener> listeners = task.getListeners(IpcHelper.toListenerType(type));
                DownloadListener listener = null;
                if(listeners != null && index >= 0) {
                    // Locks the task's array so size and keyAt agree between the bounds check and
                    // the read. This only excludes other code that synchronizes on the same array.
                    synchronized(listeners) {
                        // An index past the end, such as one that went stale after a removal,
                        // yields null rather than an exception.
                        if(index < listeners.size()) {
                            listener = listeners.get(listeners.keyAt(index));
                        }
                    }
                }

                // Applies the same threading rule as getSingleListener: listeners of any type
                // other than SUB have their events posted to the main thread.
                boolean inMainThread = ListenerType.SUB.ordinal() != type;
                return wrapSubCallback(listener, inMainThread);
            }

            // Reports 0 when the task has no array for this type. registerCallbacks compares this
            // count against its index on each pass.
            public int getListenerCount(int type) throws RemoteException {
                int count = 0;
                SparseArray<DownloadListener> listeners = task.getListeners(IpcHelper.toListenerType(type));
                if(listeners != null) {
                    synchronized(listeners) {
                        count = listeners.size();
                    }
                }

                return count;
            }

            public DownloadInfo getDownloadInfo() throws RemoteException {
                return task.getDownloadInfo();
            }

            // Reuses wrapCallbackFactory, which returns null when the task has no MonitorDepend.
            public AidlMonitorDepend getMonitorDepend() throws RemoteException {
                return wrapCallbackFactory(task.getMonitorDepend());
            }
        };
    }

    /**
     * Local MonitorDepend backed by a remote one. When a binder call fails, monitorEvent does
     * nothing, getEventPage returns null, and isMonitorEnabled returns false whatever defaultValue
     * was.
     */
    public static MonitorDepend wrapRemoteCallbackFactory(final AidlMonitorDepend depend) {
        if (depend == null) {
            return null;
        }
        return new MonitorDepend() {
            public void monitorEvent(int type, DownloadInfo info, String event, String extra) {
                try {
                    depend.monitorEvent(type, info, event, extra);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }
            }

            public String getEventPage() {
                String page = null;
                try {
                    page = depend.getEventPage();
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

                return page;
            }

            public boolean isMonitorEnabled(boolean defaultValue) {
                try {
                    return depend.isMonitorEnabled(defaultValue);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }

    /**
     * Collects every listener of one type from the remote task into a fresh SparseArray and hands
     * it to downloadTask.setListeners, even when the array is empty. A RemoteException escapes to
     * the caller, which in convertTask discards the whole task.
     */
    private static void registerCallbacks(DownloadTask downloadTask, AidlDownloadTask aidlTask, ListenerType type) throws RemoteException {
        SparseArray<DownloadListener> listeners = new SparseArray<DownloadListener>();
        int index = 0;
        // The count is asked again on every pass, one binder call per check, and the loop ends
        // once index reaches the latest count. For example, a count of 3 fetches indexes 0, 1 and
        // 2.
        while(index < aidlTask.getListenerCount(type.ordinal())) {
            AidlDownloadListener listener = aidlTask.getListener(type.ordinal(), index);
            // A null listener is skipped, so a count of 3 with one null entry leaves 2 listeners
            // in the array.
            if(listener != null) {
                // Keys are the hash codes the remote stubs report. Two listeners reporting the
                // same hash code share a key, and the later one overwrites the earlier.
                listeners.put(listener.getListenerHashCode(), wrapCallback(listener));
            }

            ++index;
        }

        downloadTask.setListeners(listeners, type);
    }

    /**
     * Returns null for null, so callers can pass an optional handler straight through.
     */
    public static AidlResultHandler wrapResultHandler(ResultHandler handler) {
        return handler == null ? null : new ResultHandlerStub(handler);
    }

    /**
     * Inverse of wrapResultHandler: a local ResultHandler that forwards to the remote handler
     * through ResultHandlerAdapter.
     */
    public static ResultHandler unwrapResultHandler(AidlResultHandler handler) {
        return handler == null ? null : new ResultHandlerAdapter(handler);
    }

    /**
     * Binder stub for a local ProgressListener. Unlike the adapters, it catches nothing the
     * listener throws.
     */
    public static AidlProgressListener wrapProgressListener(final ProgressListener listener) {
        if (listener == null) {
            return null;
        }
        return new AidlProgressListener.Stub() {
            public void onProgress(int current, int total) {
                listener.onProgress(current, total);
            }
        };
    }

    /**
     * Local ProgressListener that forwards to a remote one. A failed binder call is printed and
     * that progress update is lost.
     */
    public static ProgressListener unwrapProgressListener(final AidlProgressListener listener) {
        if (listener == null) {
            return null;
        }
        return new ProgressListener() {
            public void onProgress(int current, int total) {
                try {
                    listener.onProgress(current, total);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Does the same conversion as the getUriResolver getter in wrapDownloadTask, for a resolver
     * that is not part of a task.
     */
    public static AidlUriResolver wrapUriStub(UriResolver resolver) {
        return resolver == null ? null : new UriStub(resolver);
    }

    /**
     * Local listener backed by a remote AIDL listener. It is an ExtendedDownloadListener so
     * onIntercept can reach the remote side. Each method catches RemoteException, prints it and
     * returns, so that exception never reaches the code that raised the event. When the remote
     * side was built by wrapSubCallback, an event goes from here over the binder to the original
     * listener, possibly posted to that process's main thread.
     */
    public static DownloadListener wrapCallback(final AidlDownloadListener listener) {
        if (listener == null) {
            return null;
        }
        return new ExtendedDownloadListener() {
            public void onPrepare(DownloadInfo info) {
                try {
                    listener.onPrepare(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onPause(DownloadInfo info) {
                try {
                    listener.onPause(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onIntercept(DownloadInfo info) {
                try {
                    listener.onIntercept(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onStart(DownloadInfo info) {
                try {
                    listener.onStart(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onProgress(DownloadInfo info) {
                try {
                    listener.onProgress(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onCanceled(DownloadInfo info) {
                try {
                    listener.onCanceled(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onSuccess(DownloadInfo info) {
                try {
                    listener.onSuccess(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onFailed(DownloadInfo info, DownloadException exception) {
                try {
                    listener.onFailed(info, exception);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onFirstSuccess(DownloadInfo info) {
                try {
                    listener.onFirstSuccess(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onRetry(DownloadInfo info, DownloadException exception) {
                try {
                    listener.onRetry(info, exception);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onFirstStart(DownloadInfo info) {
                try {
                    listener.onFirstStart(info);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }

            public void onRetryDelay(DownloadInfo info, DownloadException exception) {
                try {
                    listener.onRetryDelay(info, exception);
                }
                catch(RemoteException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Binder stub over a local MonitorDepend. Calls delegate directly and nothing is caught,
     * unlike in wrapRemoteCallbackFactory on the other side.
     */
    public static AidlMonitorDepend wrapCallbackFactory(final MonitorDepend depend) {
        if (depend == null) {
            return null;
        }
        return new AidlMonitorDepend.Stub() {
            public String getEventPage() throws RemoteException {
                return depend.getEventPage();
            }

            public boolean isMonitorEnabled(boolean defaultValue) throws RemoteException {
                return depend.isMonitorEnabled(defaultValue);
            }

            public void monitorEvent(int type, DownloadInfo info, String event, String extra) throws RemoteException {
                depend.monitorEvent(type, info, event, extra);
            }
        };
    }

    /**
     * Builds a local task whose callbacks all forward over IPC to aidlTask. Any RemoteException
     * while reading aidlTask drops the partly built task and returns null, so callers must handle
     * null even for a non-null aidlTask.
     */
    public static DownloadTask convertTask(AidlDownloadTask aidlTask) {
        if (aidlTask == null) {
            return null;
        }
        try {
            // The task is built around the remote DownloadInfo first. Each getter below is its own
            // binder call, and any one of them failing jumps to the catch.
            DownloadTask task = new DownloadTask(aidlTask.getDownloadInfo());
            AidlChunkCalculator chunkCalculator = aidlTask.getChunkCalculator();
            // Each remote callback that is present is wrapped in the adapter for its interface; an
            // absent one leads to the setter being called with null.
            task.setChunkCalculator(chunkCalculator == null ? null : new ChunkCalculatorAdapter(chunkCalculator));
            task.setMonitorDepend(wrapRemoteCallbackFactory(aidlTask.getMonitorDepend()));
            AidlFlagProvider flagProvider = aidlTask.getFlagProvider();
            task.setFlagProvider(flagProvider == null ? null : new FlagAdapter(flagProvider));
            AidlDownloadEventListener eventListener = aidlTask.getEventListener();
            task.setEventListener(eventListener == null ? null : new EventAdapter(eventListener));
            AidlJsonConfigHandler jsonConfigHandler = aidlTask.getJsonConfigHandler();
            task.setJsonConfigHandler(jsonConfigHandler == null ? null : new JsonConfigAdapter(jsonConfigHandler));
            AidlTaskInterceptor taskInterceptor = aidlTask.getTaskInterceptor();
            task.setTaskInterceptor(taskInterceptor == null ? null : new TaskInterceptorAdapter(taskInterceptor));
            AidlDownloadFilter downloadFilter = aidlTask.getDownloadFilter();
            task.setDownloadFilter(downloadFilter == null ? null : new RemoteFilterAdapter(downloadFilter));
            AidlUriResolver uriResolver = aidlTask.getUriResolver();
            task.setUriResolver(uriResolver == null ? null : new UriAdapter(uriResolver));
            AidlResultHandler resultHandler = aidlTask.getResultHandler();
            task.setResultHandler(resultHandler == null ? null : new ResultHandlerAdapter(resultHandler));
            AidlRangeLengthProvider rangeLengthProvider = aidlTask.getRangeLengthProvider();
            task.setRangeLengthProvider(rangeLengthProvider == null ? null : new RangeLengthAdapter(rangeLengthProvider));
            AidlExceptionHandler exceptionHandler = aidlTask.getExceptionHandler();
            task.setExceptionHandler(exceptionHandler == null ? null : new ExceptionAdapter(exceptionHandler));
            // Single listeners are stored under the hash code their remote stub reports.
            // wrapSubCallback takes that value from the original local listener, so the key is the
            // original listener's hashCode, not the new wrapper's.
            AidlDownloadListener singleListener = aidlTask.getSingleListener(ListenerType.MAIN.ordinal());
            if(singleListener != null) {
                task.setMainListener(singleListener.getListenerHashCode(), wrapCallback(singleListener));
            }

            singleListener = aidlTask.getSingleListener(ListenerType.SUB.ordinal());
            if(singleListener != null) {
                task.setSubListener(singleListener.getListenerHashCode(), wrapCallback(singleListener));
            }

            singleListener = aidlTask.getSingleListener(ListenerType.NOTIFICATION.ordinal());
            if(singleListener != null) {
                task.setNotificationListener(singleListener.getListenerHashCode(), wrapCallback(singleListener));
            }

            // The listener arrays are copied after the single listeners, with one
            // registerCallbacks pass per type. All three types are visited even when a type has no
            // listeners.
            registerCallbacks(task, aidlTask, ListenerType.MAIN);
            registerCallbacks(task, aidlTask, ListenerType.SUB);
            registerCallbacks(task, aidlTask, ListenerType.NOTIFICATION);
            return task;
        }
        catch(RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
