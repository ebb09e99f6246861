package com.ss.android.socialbase.downloader.model;

parcelable DownloadInfo;
