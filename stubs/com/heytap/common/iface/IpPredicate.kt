// Stand-in for the outside IP-literal check, a HeyCenter service.
package com.heytap.common.iface

fun interface IpPredicate {
    fun verifyAsIpAddress(host: String): Boolean
}
