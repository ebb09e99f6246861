/*
 * Marks each lookup request with flags from the white list and the GSLB force-local setting, then
 * always passes it on down the chain.
 */
package com.heytap.httpdns.whilteList

import com.heytap.common.DnsLookup
import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse

/**
 * Flags a lookup CODE_HOST_NOT_IN_WHITE_LIST when its host is off the white list, and
 * CODE_FORCE_LOCAL when a GSLB command set gslb_force_local_dns_<host>.
 */
class WhiteListInterceptor(
    private val whiteListManager: WhiteListManager,
    private val logger: Logger?
) : DnsLookup.Interceptor {

    override fun intercept(chain: DnsLookup.Chains.Chain): DnsResponse {
        val request = chain.request()
        val host = request.dnsIndex.host
        if (!whiteListManager.isInWhiteList(host)) {
            logger?.debug("WhiteListInterceptor", "$host not in white list")
            request.addFlag("CODE_HOST_NOT_IN_WHITE_LIST")
        }
        // This key uses the host as given, without the lower-casing of the white-list check; a
        // request may carry both flags.
        if (whiteListManager.deviceResource.spConfig.getBoolean("gslb_force_local_dns_$host", false)) {
            request.addFlag("CODE_FORCE_LOCAL")
        }
        return chain.proceed(request)
    }
}
