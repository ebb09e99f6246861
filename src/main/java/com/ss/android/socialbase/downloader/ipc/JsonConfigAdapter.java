/*
 * Forwards JSON configuration to a handler in another process, which also supplies the codes and
 * key this handler reports. Each binder failure is printed and swallowed, and a fallback value is
 * returned.
 */
package com.ss.android.socialbase.downloader.ipc;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.AidlJsonConfigHandler;
import com.ss.android.socialbase.downloader.callback.JsonConfigHandler;

import org.json.JSONObject;

class JsonConfigAdapter extends JsonConfigHandler {
    final AidlJsonConfigHandler handler;

    JsonConfigAdapter(AidlJsonConfigHandler handler) {
        super();
        this.handler = handler;
    }

    public void handleJson(JSONObject json) {
        try {
            // The object is sent as text via toString, because the remote interface takes a
            // String.
            this.handler.handleJson(json.toString());
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public int[] getCodes() {
        int[] codes = null;
        try {
            codes = this.handler.getCodes();
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }

        // Stays null when the remote call fails.
        return codes;
    }

    public String getKey() {
        String key = "";
        try {
            key = this.handler.getKey();
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }

        // Stays the initial empty key when the remote call fails.
        return key;
    }
}
