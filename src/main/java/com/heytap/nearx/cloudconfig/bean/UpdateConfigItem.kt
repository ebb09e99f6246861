package com.heytap.nearx.cloudconfig.bean

/**
 * The server's answer for one config: its type and version (or -1 removed, -2 invalid, 0
 * disabled), where to download it and the file's signature.
 */
data class UpdateConfigItem(
    val config_code: String?,
    val type: Int?,
    val version: Int?,
    val url: String? = null,
    val sign: String? = null
)
