/*
 * Supplies the IPv6 config code with -1 for every service CloudConfig asks about, since only
 * IPv6ConfigService is registered with this provider.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.api.ServiceCodeProvider
import com.heytap.nearx.okhttp.extension.api.IPv6Config

/**
 * ServiceCodeProvider
 * 仅用于需要 ipv6Config 的时候
 */
internal class Ipv6ServiceCodeProvider(
    private val ipv6Config: IPv6Config
) : ServiceCodeProvider {
    override fun configInfo(service: Class<*>): Pair<String, Int> =
        ipv6Config.ipv6ConfigCode to -1
}
