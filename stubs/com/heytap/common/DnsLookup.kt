// Stand-in for the outside DNS lookup chain: interceptors run in order, the last one is local DNS.
package com.heytap.common

import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.DnsResponse
import com.heytap.common.bean.DnsType
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException

object DnsLookup {

    interface Interceptor {
        @Throws(UnknownHostException::class)
        fun intercept(chain: Chains.Chain): DnsResponse
    }

    object Chains {
        interface Chain {
            fun request(): DnsRequest

            @Throws(UnknownHostException::class)
            fun proceed(request: DnsRequest): DnsResponse
        }

        /** Runs [interceptors] from [index] on; past the last one the machine's resolver answers. */
        class RealChain(
            private val interceptors: List<Interceptor>,
            private val index: Int,
            private val request: DnsRequest
        ) : Chain {
            override fun request() = request

            override fun proceed(request: DnsRequest): DnsResponse =
                if (index < interceptors.size) {
                    interceptors[index].intercept(RealChain(interceptors, index + 1, request))
                } else {
                    localDns(request)
                }
        }
    }

    @Throws(UnknownHostException::class)
    fun localDns(request: DnsRequest): DnsResponse {
        val host = request.dnsIndex.host
        val ips = InetAddress.getAllByName(host).map {
            IpInfo(host, DnsType.TYPE_LOCAL.value, 0L, "", it.hostAddress ?: "",
                request.dnsIndex.port ?: 0, inetAddress = it)
        }
        return DnsResponse.Builder(request).ipList(ips.toMutableList()).code(DnsResponse.CODE_LOCAL).build()
    }
}
