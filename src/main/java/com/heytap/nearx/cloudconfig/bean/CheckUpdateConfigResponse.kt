package com.heytap.nearx.cloudconfig.bean

/** The server's answer to a check-update request. */
data class CheckUpdateConfigResponse(
    val error_code: Int?,
    val item_list: List<UpdateConfigItem>?,
    val product_max_version: Int?
)
