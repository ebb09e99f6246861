/*
 * ConfigStateTracker reports through these three callbacks: errors, a newer version found, and a
 * config stored.
 */
package com.heytap.nearx.cloudconfig.update

import com.heytap.nearx.cloudconfig.bean.ConfigData

/**
 * Told by ConfigStateTracker of failures, new versions found and configs updated.
 */
interface ConfigCallback {
    fun onError(e: Throwable)
    fun onConfigNewVersion(configId: String, configType: Int, version: Int)
    fun onConfigUpdated(configData: ConfigData)
}
