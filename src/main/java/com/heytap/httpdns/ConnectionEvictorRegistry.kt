/*
 * Holds the evictors for the whole process and passes each host's new IPs to every one of them.
 */
package com.heytap.httpdns

import com.heytap.common.iface.IConnectionEvictor
import java.util.concurrent.CopyOnWriteArrayList

/** The connection evictors told when a host's IPs change. */
object ConnectionEvictorRegistry {
    private val evictors = CopyOnWriteArrayList<IConnectionEvictor>()

    @JvmStatic
    fun register(evictor: IConnectionEvictor) {
        // Registering the same evictor again adds nothing, so it is called once per eviction.
        evictors.addIfAbsent(evictor)
    }

    @JvmStatic
    fun evictHost(host: String, ips: List<String>) = evictors.forEach { it.evictHost(host, ips) }
}
