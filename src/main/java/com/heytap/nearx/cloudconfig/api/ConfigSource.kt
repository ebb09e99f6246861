/*
 * Builds the storage path from a config's id, version and storage type, with an optional suffix.
 */
package com.heytap.nearx.cloudconfig.api

/**
 * Where configs are stored: type 1 database, 2 file, 3 directory, any other a temp file.
 */
interface ConfigSource {
    fun buildConfigPath(configId: String, version: Int, type: Int, endfix: String = ""): String
}
