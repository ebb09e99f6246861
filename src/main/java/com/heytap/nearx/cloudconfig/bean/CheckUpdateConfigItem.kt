package com.heytap.nearx.cloudconfig.bean

/** A config asked about in a check-update request, with the version held locally. */
data class CheckUpdateConfigItem(val config_code: String?, val version: Int?)
