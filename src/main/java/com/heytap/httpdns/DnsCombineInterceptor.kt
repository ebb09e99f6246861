/*
 * Lookup-chain interceptor that can end a DNS lookup with its own response instead of letting
 * later interceptors resolve the host. Requests flagged CODE_FORCE_LOCAL pass straight through to
 * the next interceptor. Whichever source supplies the IPs, a non-empty list is returned as a
 * DnsResponse with code 100. A null or empty list sends the request on through chain.proceed.
 */
package com.heytap.httpdns

import com.heytap.common.DnsLookup
import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse
import com.heytap.httpdns.allnet.AllnetDnsClient
import okhttp3.httpdns.IpInfo
import java.net.UnknownHostException

class DnsCombineInterceptor(
    private val dnsCombineLogic: DnsUnionLogic,
    private val logger: Logger?,
    private val allnetEnabled: Boolean
) : DnsLookup.Interceptor {
    @Throws(UnknownHostException::class)
    override fun intercept(chain: DnsLookup.Chains.Chain): DnsResponse {
        val request = chain.request()
        if (request.hasFlag("CODE_FORCE_LOCAL")) {
            logger?.info(
                "DnsCombineInterceptor",
                "domain force local dns"
            )
            return chain.proceed(request)
        }
        // Without CODE_HOST_NOT_IN_WHITE_LIST (a white-listed host), IPs come from DnsUnionLogic and
        // the unit set is attached as DOMAIN_UNIT_SET. Otherwise only the allnet client is tried.
        val ips = if (!request.hasFlag("CODE_HOST_NOT_IN_WHITE_LIST")) {
            logger?.info(
                "DnsCombineInterceptor",
                "enter domain unit and ipList"
            )
            // lookupDnsIps returns an empty string when no unit set is known, and that empty
            // string is still attached, since only null skips putExtra.
            val result = dnsCombineLogic.lookupDnsIps(request.dnsIndex)
            result.first?.let {
                request.putExtra("DOMAIN_UNIT_SET", it)
            }
            result.second
        } else {
            if (allnetEnabled) {
                logger?.info(
                    "DnsCombineInterceptor",
                    "dns unit ignore,for not in white list"
                )
                val host = request.dnsIndex.host
                val url = request.url
                // A request that must not use the cache makes the allnet client run a fresh
                // lookup.
                val forceRun = !request.useCache
                AllnetDnsClient.instance?.let {
                    AllnetDnsClient.lookup(it, host, url, forceRun)
                }
            } else {
                logger?.info(
                    "DnsCombineInterceptor",
                    "dns unit ignore,for not in white list and allnetHttpDnsEnable false"
                )
                emptyList<IpInfo>()
            }
        }

        // Null covers the case where no AllnetDnsClient instance exists; both null and empty fall
        // through to the rest of the chain.
        if (ips.isNullOrEmpty()) {
            return chain.proceed(request)
        }
        val responseBuilder = DnsResponse.Builder(chain.request())
        // toMutableList copies the list, so the response does not share it with DnsUnionLogic's
        // result.
        responseBuilder.ipList(ips.toMutableList())
        responseBuilder.code(100)
        return responseBuilder.build()
    }
}
