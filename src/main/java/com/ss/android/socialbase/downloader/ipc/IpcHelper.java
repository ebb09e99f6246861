/*
 * A static helper only; the private constructor prevents instances.
 */
package com.ss.android.socialbase.downloader.ipc;

import com.ss.android.socialbase.downloader.constants.ListenerType;

final class IpcHelper {
    private IpcHelper() {
    }

    /**
     * Maps a ListenerType ordinal that crossed AIDL back to its type; an unknown ordinal gives
     * null, which a task holds no listeners for.
     */
    static ListenerType toListenerType(int ordinal) {
        ListenerType[] types = ListenerType.values();
        // For example, 0 gives MAIN, 2 gives NOTIFICATION, and 3 or -1 gives null.
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : null;
    }
}
