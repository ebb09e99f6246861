package com.heytap.nearx.cloudconfig.api

/**
 * Hears each config's steps. The update path names three of them otherwise (see StateListener).
 */
interface ConfigStateListener {
    fun onConfigLoadFailed(configType: Int, configId: String, step: Int, e: Throwable?)
    fun onConfigVersionChecking(configId: String)
    fun onConfigLoading(configId: String, step: Int)
    fun onConfigNewVersion(configType: Int, configId: String, version: Int)
    fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String)

    fun onConfigChecking(configId: String) = onConfigVersionChecking(configId)
    fun onConfigDownloading(configType: Int, configId: String, version: Int) =
        onConfigNewVersion(configType, configId, version)
    fun onConfigRemoved(configType: Int, configId: String, version: Int, path: String) =
        onConfigUpdated(configType, configId, version, path)
}
