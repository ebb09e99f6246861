// Stand-in for the outside common library's app info: the names of the SDK's preferences and database for one app id.
package com.heytap.common.impl

import android.content.Context
import com.heytap.common.Logger

class AppInfo(private val context: Context, private val logger: Logger, private val appId: String) {
    private val suffix: String
        get() = if (appId.isEmpty()) context.packageName else "${context.packageName}_$appId"

    fun spName(): String = "net_sdk_sp_$suffix"

    fun dbName(): String = "net_sdk_$suffix.db"
}
