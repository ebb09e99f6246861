/*
 * Callbacks for each config's progress: version check, loading with its step, new version found,
 * update with stored path, and failure with its step and possible error.
 */
package com.heytap.nearx.cloudconfig.api

/**
 * Hears each config's steps.
 */
interface ConfigStateListener {
    fun onConfigLoadFailed(configType: Int, configId: String, step: Int, e: Throwable?)
    fun onConfigVersionChecking(configId: String)
    fun onConfigLoading(configId: String, step: Int)
    fun onConfigNewVersion(configType: Int, configId: String, version: Int)
    fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String)
}
