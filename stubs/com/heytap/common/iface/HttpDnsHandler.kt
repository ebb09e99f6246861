// Stand-in for the outside HTTP DNS interface the connection code reports to.
package com.heytap.common.iface

import java.net.UnknownHostException

interface HttpDnsHandler {
    fun clearCache(host: String)

    fun getHostPolicy(host: String): Int

    @Throws(UnknownHostException::class)
    fun markIpResult(host: String, port: Int?, connIp: String, success: Boolean, errorMsg: String)

    fun reportIpResult(url: String, ip: String, dnsType: Int, success: Boolean, dnsFailed: Boolean, errorMsg: String)
}
