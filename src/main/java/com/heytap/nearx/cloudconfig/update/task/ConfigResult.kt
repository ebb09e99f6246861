/*
 * An immutable record passed on from a download; configData may be null, but
 * CopyToDatabaseTask.store requires it present.
 */
package com.heytap.nearx.cloudconfig.update.task

import com.heytap.nearx.cloudconfig.bean.ConfigData

/**
 * A downloaded config: whether its file passed the check, what it is, and its temp file's path.
 */
class ConfigResult(private val valid: Boolean, private val configData: ConfigData?, private val configPath: String) {
    fun isValid(): Boolean = valid
    fun configData(): ConfigData? = configData
    fun configPath(): String = configPath

    override fun toString(): String = "ConfigResult(valid=$valid, $configData, $configPath)"
}
