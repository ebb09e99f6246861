package com.ss.android.socialbase.downloader.model;

import com.ss.android.socialbase.downloader.callback.AidlChunkCalculator;
import com.ss.android.socialbase.downloader.callback.AidlDownloadEventListener;
import com.ss.android.socialbase.downloader.callback.AidlDownloadFilter;
import com.ss.android.socialbase.downloader.callback.AidlDownloadListener;
import com.ss.android.socialbase.downloader.callback.AidlExceptionHandler;
import com.ss.android.socialbase.downloader.callback.AidlFlagProvider;
import com.ss.android.socialbase.downloader.callback.AidlJsonConfigHandler;
import com.ss.android.socialbase.downloader.callback.AidlMonitorDepend;
import com.ss.android.socialbase.downloader.callback.AidlRangeLengthProvider;
import com.ss.android.socialbase.downloader.callback.AidlResultHandler;
import com.ss.android.socialbase.downloader.callback.AidlTaskInterceptor;
import com.ss.android.socialbase.downloader.callback.AidlUriResolver;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

interface AidlDownloadTask {
    AidlChunkCalculator getChunkCalculator();
    AidlResultHandler getResultHandler();
    AidlJsonConfigHandler getJsonConfigHandler();
    AidlUriResolver getUriResolver();
    AidlRangeLengthProvider getRangeLengthProvider();
    AidlDownloadFilter getDownloadFilter();
    AidlExceptionHandler getExceptionHandler();
    AidlFlagProvider getFlagProvider();
    AidlDownloadListener getSingleListener(int type);
    AidlDownloadEventListener getEventListener();
    AidlTaskInterceptor getTaskInterceptor();
    AidlDownloadListener getListener(int type, int index);
    int getListenerCount(int type);
    DownloadInfo getDownloadInfo();
    AidlMonitorDepend getMonitorDepend();
}
