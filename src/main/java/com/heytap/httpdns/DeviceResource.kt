package com.heytap.httpdns

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.iface.DeviceInfoProvider
import java.util.concurrent.ExecutorService

/** What the HTTP DNS parts share: context, logger, preferences, device facts and the IO executor. */
class DeviceResource(
    val context: Context?,
    val logger: Logger,
    val spConfig: SharedPreferences,
    val deviceInfo: DeviceInfoProvider,
    val ioExecutor: ExecutorService
)
