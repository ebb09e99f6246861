// Stand-in for the outside DNS lookup response: a code and the IPs found for the request.
package com.heytap.common.bean

import okhttp3.httpdns.IpInfo

class DnsResponse private constructor(val request: DnsRequest, val code: Int, val ipList: List<IpInfo>) {

    class Builder(private val request: DnsRequest) {
        private var code = 0
        private var ipList: MutableList<IpInfo> = ArrayList()

        fun ipList(ips: MutableList<IpInfo>) = apply { ipList = ips }

        fun code(code: Int) = apply { this.code = code }

        fun build() = DnsResponse(request, code, ipList)
    }

    companion object {
        const val CODE_LOCAL = 0
    }
}
