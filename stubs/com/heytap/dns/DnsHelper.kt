// Stand-in for the outside DNS helper: headers (such as trace ids) added to each HTTP DNS server request.
package com.heytap.dns

interface DnsHelper {
    fun requestHeaders(url: String): Map<String, String> = emptyMap()
}
