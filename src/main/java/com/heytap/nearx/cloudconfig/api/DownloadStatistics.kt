/*
 * Collects one download's progress through setters called as it goes, then reports success and an
 * event map. The fields are volatile, so a value set on one thread is seen by a reader on another.
 */
package com.heytap.nearx.cloudconfig.api

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem

/**
 * One download's outcome: the last step reached (1 downloaded, 2 checked, 3 stored), whether it
 * was stored, and the error that stopped it.
 */
class DownloadStatistics(private val configItem: UpdateConfigItem) {
    @Volatile
    private var step = 0
    @Volatile
    private var stored = false
    @Volatile
    private var error: Throwable? = null
    private val startTime = System.currentTimeMillis()

    fun onStep(step: Int) {
        this.step = step
    }

    fun onStored() {
        stored = true
    }

    fun onException(e: Throwable) {
        error = e
    }

    /**
     * Both conditions must hold, so an error reported even after onStored makes this false.
     */
    fun isSuccess(): Boolean = stored && error == null

    /**
     * The error code is just the last step reached, so a failure before any step gives 0.
     */
    fun errorCode(): Int = step

    fun errorMessage(): String = error?.toString() ?: "config not stored at step $step"

    /**
     * cost_time is measured when the map is built, so call this once the download ends;
     * error_message is left blank when there was no error.
     */
    fun buildEventMap(context: Context): Map<String, String>? = mapOf(
        "package_name" to context.packageName,
        "config_id" to configItem.config_code.toString(),
        "config_type" to configItem.type.toString(),
        "config_version" to configItem.version.toString(),
        "step" to step.toString(),
        "success" to isSuccess().toString(),
        "error_message" to (error?.toString() ?: ""),
        "cost_time" to (System.currentTimeMillis() - startTime).toString()
    )
}
