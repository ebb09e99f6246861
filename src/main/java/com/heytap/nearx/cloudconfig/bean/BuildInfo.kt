package com.heytap.nearx.cloudconfig.bean

/** The app build the configs are asked for. */
data class BuildInfo(val channelId: String, val builderNum: String)
