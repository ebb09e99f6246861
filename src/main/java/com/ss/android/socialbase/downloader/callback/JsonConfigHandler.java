/*
 * An abstract class rather than an interface. JsonConfigHandlerStub receives the JSON as a string
 * and parses it before calling handleJson.
 */
package com.ss.android.socialbase.downloader.callback;

import org.json.JSONObject;

/**
 * Handles the JSON config of a download, for the codes it lists under its key.
 */
public abstract class JsonConfigHandler {
    public abstract void handleJson(JSONObject json);

    public abstract int[] getCodes();

    public abstract String getKey();
}
