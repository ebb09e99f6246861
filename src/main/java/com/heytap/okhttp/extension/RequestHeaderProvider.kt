/*
 * Adds two request headers from CloudConfig: the product version pair joined with a colon (a pair
 * ("p", 3) gives "p:3") and the library user agent.
 */
package com.heytap.okhttp.extension

import com.heytap.common.iface.RequestHeaderHandle
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.tap.Version

internal class RequestHeaderProvider(
    private val cloudConfig: CloudConfig
) : RequestHeaderHandle {
    override fun handleRequestHeader(url: String): Map<String, String> =
        mapOf(
            "" to cloudConfig.productVersion().run { "$first:$second" },
            "" to Version.userAgent()
        )
}
