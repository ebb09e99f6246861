package com.ss.android.socialbase.downloader.callback;

interface AidlJsonConfigHandler {
    void handleJson(String json);
    int[] getCodes();
    String getKey();
}
