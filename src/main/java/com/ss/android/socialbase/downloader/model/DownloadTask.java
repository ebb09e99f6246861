/*
 * Holds one download's DownloadInfo with its pluggable handlers and listeners, all reached through
 * plain accessors. Listeners are kept two ways per ListenerType. One is the listener most recently
 * set for that type. The other is a SparseArray of every listener registered under an int key,
 * which the set listener methods both update and lock. Handlers have no link to the listeners or
 * to each other.
 */
package com.ss.android.socialbase.downloader.model;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.callback.DownloadEventListener;
import com.ss.android.socialbase.downloader.callback.DownloadFilter;
import com.ss.android.socialbase.downloader.callback.DownloadListener;
import com.ss.android.socialbase.downloader.callback.ExceptionHandler;
import com.ss.android.socialbase.downloader.callback.FlagProvider;
import com.ss.android.socialbase.downloader.callback.JsonConfigHandler;
import com.ss.android.socialbase.downloader.callback.MonitorDepend;
import com.ss.android.socialbase.downloader.callback.ResultHandler;
import com.ss.android.socialbase.downloader.callback.TaskInterceptor;
import com.ss.android.socialbase.downloader.callback.UriResolver;
import com.ss.android.socialbase.downloader.constants.ListenerType;
import com.ss.android.socialbase.downloader.downloader.ChunkCalculator;
import com.ss.android.socialbase.downloader.downloader.RangeLengthProvider;

import java.util.EnumMap;
import java.util.Map;

/**
 * A download: its info, the handlers it is run with, and its listeners. Each ListenerType has one
 * single listener and one listener map keyed by listener hash code; setting a single listener
 * also puts it in its type's map.
 */
public class DownloadTask {
    private final DownloadInfo downloadInfo;
    /**
     * Holds only the latest listener set per type. A type never set has no entry, so
     * getSingleListener returns null for it.
     */
    private final Map<ListenerType, DownloadListener> singleListeners = new EnumMap<ListenerType, DownloadListener>(ListenerType.class);
    /**
     * One array per type, created in the constructor; setListeners may swap it for another.
     */
    private final Map<ListenerType, SparseArray<DownloadListener>> listeners = new EnumMap<ListenerType, SparseArray<DownloadListener>>(ListenerType.class);
    /**
     * Handlers below start null, and each getter returns null until its setter runs. Passing null
     * to a setter clears the handler.
     */
    private ChunkCalculator chunkCalculator;
    private MonitorDepend monitorDepend;
    private FlagProvider flagProvider;
    private DownloadEventListener eventListener;
    private JsonConfigHandler jsonConfigHandler;
    private TaskInterceptor taskInterceptor;
    private DownloadFilter downloadFilter;
    private UriResolver uriResolver;
    private ResultHandler resultHandler;
    private RangeLengthProvider rangeLengthProvider;
    private ExceptionHandler exceptionHandler;

    public DownloadTask(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        // Filling every type up front means getListeners returns an empty array rather than null
        // before any listener is set. It also lets setSingleListener lock the array without a null
        // check.
        for (ListenerType type : ListenerType.values()) {
            listeners.put(type, new SparseArray<DownloadListener>());
        }
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public DownloadListener getSingleListener(ListenerType type) {
        return singleListeners.get(type);
    }

    public void setMainListener(int key, DownloadListener listener) {
        setSingleListener(ListenerType.MAIN, key, listener);
    }

    public void setSubListener(int key, DownloadListener listener) {
        setSingleListener(ListenerType.SUB, key, listener);
    }

    public void setNotificationListener(int key, DownloadListener listener) {
        setSingleListener(ListenerType.NOTIFICATION, key, listener);
    }

    private void setSingleListener(ListenerType type, int key, DownloadListener listener) {
        // The previous single listener is overwritten here but stays in the array under its old
        // key. For example, setMainListener(7, a) then setMainListener(9, b) leaves the single
        // MAIN listener as b and the array as {7: a, 9: b}; reusing key 7 instead would replace a.
        singleListeners.put(type, listener);
        SparseArray<DownloadListener> array = listeners.get(type);
        // The lock is the array object itself, so code walking the array concurrently must
        // synchronize on the same array. The array must be non-null, since synchronizing on null
        // throws a NullPointerException.
        synchronized (array) {
            array.put(key, listener);
        }
    }

    public SparseArray<DownloadListener> getListeners(ListenerType type) {
        // Returns the task's own array, not a copy, so changes made through it are seen by the
        // task.
        return listeners.get(type);
    }

    public void setListeners(SparseArray<DownloadListener> listeners, ListenerType type) {
        // Replaces the whole array for the type without touching singleListeners, so the single
        // listener can be absent from the new array. Later set listener calls write into and lock
        // the new array.
        this.listeners.put(type, listeners);
    }

    public ChunkCalculator getChunkCalculator() {
        return chunkCalculator;
    }

    public void setChunkCalculator(ChunkCalculator chunkCalculator) {
        this.chunkCalculator = chunkCalculator;
    }

    public MonitorDepend getMonitorDepend() {
        return monitorDepend;
    }

    public void setMonitorDepend(MonitorDepend monitorDepend) {
        this.monitorDepend = monitorDepend;
    }

    public FlagProvider getFlagProvider() {
        return flagProvider;
    }

    public void setFlagProvider(FlagProvider flagProvider) {
        this.flagProvider = flagProvider;
    }

    public DownloadEventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(DownloadEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public JsonConfigHandler getJsonConfigHandler() {
        return jsonConfigHandler;
    }

    public void setJsonConfigHandler(JsonConfigHandler jsonConfigHandler) {
        this.jsonConfigHandler = jsonConfigHandler;
    }

    public TaskInterceptor getTaskInterceptor() {
        return taskInterceptor;
    }

    public void setTaskInterceptor(TaskInterceptor taskInterceptor) {
        this.taskInterceptor = taskInterceptor;
    }

    public DownloadFilter getDownloadFilter() {
        return downloadFilter;
    }

    public void setDownloadFilter(DownloadFilter downloadFilter) {
        this.downloadFilter = downloadFilter;
    }

    public UriResolver getUriResolver() {
        return uriResolver;
    }

    public void setUriResolver(UriResolver uriResolver) {
        this.uriResolver = uriResolver;
    }

    public ResultHandler getResultHandler() {
        return resultHandler;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public RangeLengthProvider getRangeLengthProvider() {
        return rangeLengthProvider;
    }

    public void setRangeLengthProvider(RangeLengthProvider rangeLengthProvider) {
        this.rangeLengthProvider = rangeLengthProvider;
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
