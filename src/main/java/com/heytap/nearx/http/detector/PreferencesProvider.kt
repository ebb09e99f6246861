/*
 * Opens the detector's SharedPreferences file, named per product and per process so each process
 * of the app keeps its own file.
 */
package com.heytap.nearx.http.detector

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Process

internal class PreferencesProvider(private val detectManager: DetectorManager) : () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        var processName: String = ""
        val appContext: Context = detectManager.appContext
        val productId = detectManager.productId
        // Failures while querying running processes are swallowed, leaving the name empty and the
        // suffix blank.
        kotlin.runCatching {
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.runningAppProcesses?.let { appProcesses ->
                for (info in appProcesses) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName
                        break
                    }
                }
            }
        }


        // The suffix is the text after the first colon, with any further colons turned into
        // underscores: "app:push:a" gives "push_a". A name with no colon, or one starting with a
        // colon, gives an empty suffix.
        val end = processName.indexOf(":")
        val process = if (end > 0) {
            processName.substring(end + 1).replace(":".toRegex(), "_")
        } else {
            ""
        }
        return appContext.getSharedPreferences(
            "pref_tap_detector${productId}_$process",
            Context.MODE_PRIVATE
        )
    }
}
