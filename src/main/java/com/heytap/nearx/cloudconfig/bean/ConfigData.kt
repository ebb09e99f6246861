/*
 * Holds a config's identity; configId() returns the same id as the property.
 */
package com.heytap.nearx.cloudconfig.bean

/** A config's id, type and version. */
data class ConfigData(val configId: String, val configType: Int, val configVersion: Int) {
    fun configId(): String = configId
}
