// Stand-in for the outside HTTP SDK's crash tracking: logs uncaught exceptions with the app code, then
// hands them to the handler that was there before.
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import android.util.Log

object TrackException {
    @Volatile
    private var installed = false

    @JvmStatic
    @Synchronized
    fun initExceptionProcess(context: Context, appCode: Int) {
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Log.e("TrackException", "app ${context.packageName} code $appCode: uncaught in ${thread.name}", e)
            previous?.uncaughtException(thread, e)
        }
    }
}
