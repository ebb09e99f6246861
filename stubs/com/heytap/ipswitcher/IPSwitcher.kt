// Stand-in for the outside IPv6 switcher: keeps each host's preferred address family from its cloud
// config and orders a host's addresses by it.
package com.heytap.ipswitcher

import com.heytap.ipswitcher.config.IPv6ConfigService
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import okhttp3.httpdns.IpInfo
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

class IPSwitcher private constructor() {
    private val strategies = ConcurrentHashMap<String, String>()

    fun attach(cloudConfig: CloudConfig, center: HeyCenter, productId: String) {
        cloudConfig.create(IPv6ConfigService::class.java).load().subscribeNext { rows ->
            rows.forEach { strategies[it.host] = it.strategy }
            center.getLogger().d("IPSwitcher", "$productId ipv6 strategies: $strategies")
        }
    }

    /** The host's addresses in its preferred order; "ipv4_only" drops the IPv6 ones. */
    fun order(host: String, ips: List<IpInfo>): List<IpInfo> {
        fun isV6(info: IpInfo) = (info.getInetAddress() ?: InetAddress.getByName(info.getIp())) is Inet6Address
        return when (strategies[host]) {
            "ipv6" -> ips.sortedBy { !isV6(it) }
            "ipv4" -> ips.sortedBy { isV6(it) }
            "ipv4_only" -> ips.filterNot { isV6(it) }
            else -> ips
        }
    }

    companion object {
        @JvmStatic
        fun create(): IPSwitcher = IPSwitcher()
    }
}
