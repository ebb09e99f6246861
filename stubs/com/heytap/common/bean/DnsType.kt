// Stand-in for the outside DNS source types: local DNS, HTTP DNS and allnet HTTP DNS.
package com.heytap.common.bean

enum class DnsType(val value: Int) {
    TYPE_LOCAL(0), TYPE_HTTP(1), TYPE_HTTP_ALLNET(2)
}
