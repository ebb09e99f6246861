/*
 * Runs a local JsonConfigHandler for another process. The JSON object travels as text through the
 * AIDL String parameter and is parsed here. getCodes and getKey are forwarded unchanged.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlJsonConfigHandler;
import com.ss.android.socialbase.downloader.callback.JsonConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes a local JsonConfigHandler over AIDL. Calls run on the binder thread. The JSON arrives as
 * its string form; a string that does not parse is logged and not handled.
 */
class JsonConfigHandlerStub extends AidlJsonConfigHandler.Stub {
    final JsonConfigHandler handler;

    JsonConfigHandlerStub(JsonConfigHandler handler) {
        super();
        this.handler = handler;
    }

    public void handleJson(String json) throws RemoteException {
        try {
            this.handler.handleJson(new JSONObject(json));
        }
        catch(JSONException e) {
            // A malformed string is dropped after logging, so the handler is not called and the
            // remote caller gets no error.
            e.printStackTrace();
        }
    }

    public int[] getCodes() throws RemoteException {
        return this.handler.getCodes();
    }

    public String getKey() throws RemoteException {
        return this.handler.getKey();
    }
}
