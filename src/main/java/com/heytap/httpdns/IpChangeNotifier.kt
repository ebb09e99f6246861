/*
 * Asks the evictor registry to evict a host's connections when its IP list changes.
 */
package com.heytap.httpdns

import java.util.concurrent.ConcurrentHashMap

/** Hands a host's new IP list to the evictors when it differs from the last one seen. */
object IpChangeNotifier {
    private val lastIps = ConcurrentHashMap<String, List<String>>()

    @JvmStatic
    fun notifyIpChanged(host: String, ips: ArrayList<String>) {
        // Lists are compared sorted, so [b, a] after [a, b] evicts nothing. A host's first list
        // always evicts, since previous is null then.
        val previous = lastIps.put(host, ips.sorted())
        if (previous != ips.sorted()) {
            ConnectionEvictorRegistry.evictHost(host, ips)
        }
    }
}
