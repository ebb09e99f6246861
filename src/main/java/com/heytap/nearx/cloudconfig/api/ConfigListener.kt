/*
 * Declares the change listener that providers implement, plus an empty marker interface for file
 * config listeners.
 */
package com.heytap.nearx.cloudconfig.api

/**
 * Hears a config's new version (or -1 when removed) and path.
 */
interface ConfigListener<T> {
    fun onConfigChanged(configId: String, status: Int, path: String)
}

/** Hands file configs to their observers. */
interface ConfigFileListener
