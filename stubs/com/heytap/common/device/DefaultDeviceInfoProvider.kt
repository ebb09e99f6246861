// Stand-in for the outside device info: the carrier from TelephonyManager, the model and OS from Build.
package com.heytap.common.device

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.heytap.common.Logger
import com.heytap.common.iface.DeviceInfoProvider

open class DefaultDeviceInfoProvider(
    private val context: Context,
    private val logger: Logger?,
    private val deviceGroup: String
) : DeviceInfoProvider {

    override val carrier: String?
        get() = try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator ?: ""
        } catch (e: SecurityException) {
            logger?.warn("DeviceInfo", "carrier unavailable", e)
            ""
        }

    override val adg: String
        get() = deviceGroup

    override val model: String
        get() = Build.MODEL ?: ""

    override val osVersion: String
        get() = Build.VERSION.RELEASE ?: ""
}
