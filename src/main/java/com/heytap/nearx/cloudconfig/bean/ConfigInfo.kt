package com.heytap.nearx.cloudconfig.bean

/** A cached config found in the store. */
data class ConfigInfo(val configId: String, val configType: Int, val version: Int)
