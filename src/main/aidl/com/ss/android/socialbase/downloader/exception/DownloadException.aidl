package com.ss.android.socialbase.downloader.exception;

parcelable DownloadException;
