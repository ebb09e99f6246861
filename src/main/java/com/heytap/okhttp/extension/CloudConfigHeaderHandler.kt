/*
 * Reads a product-and-version value from a response header and, when it names this client's
 * product, tells CloudConfig to update to that version.
 */
package com.heytap.okhttp.extension

import com.bytedance.embedapplog.b
import com.heytap.common.iface.ResponseHeaderInterceptor
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * CloudConfig配置下发
 */
internal class CloudConfigHeaderHandler(
    private val cloudConfig: CloudConfig,
    center: HeyCenter,
    private val productId: String
) : ResponseHeaderInterceptor {

    override fun handleResponseHeader(url: String, headerGet: (key: String) -> String?) {
        headerGet("")
            ?.split(":")
            ?.run {
                // A value with no colon splits into one part and is ignored. Extra colons are
                // tolerated because only the first two parts are read: "p:3:x" gives key "p" and
                // version part "3".
                if (size >= 2) {
                    val key = this[0]
                    val version = this[1].trim().b()
                    // A header naming another product id is ignored, so each client reacts only to
                    // its own configuration.
                    if (key == productId) {
                        cloudConfig.notifyUpdate(version)
                    }
                }
            }
    }
}
