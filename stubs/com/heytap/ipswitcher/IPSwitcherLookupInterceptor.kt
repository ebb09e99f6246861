// Stand-in for the outside IPv6 switcher's lookup step: orders the chain's answer by the host's address family.
package com.heytap.ipswitcher

import com.heytap.common.DnsLookup
import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse

class IPSwitcherLookupInterceptor(private val switcher: IPSwitcher, private val logger: Logger) : DnsLookup.Interceptor {
    override fun intercept(chain: DnsLookup.Chains.Chain): DnsResponse {
        val response = chain.proceed(chain.request())
        val host = chain.request().dnsIndex.host
        val ordered = switcher.order(host, response.ipList)
        logger.v("IPSwitcher", "$host -> ${ordered.map { it.getIp() }}")
        return DnsResponse.Builder(response.request).code(response.code).ipList(ordered.toMutableList()).build()
    }
}
