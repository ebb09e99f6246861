/*
 * Lets HTTP DNS code drop pooled OkHttp connections by host. Each instance registers itself with
 * ConnectionEvictorRegistry as it is constructed.
 */
package com.heytap.okhttp.extension

import com.heytap.common.iface.IConnectionEvictor
import com.heytap.httpdns.ConnectionEvictorRegistry
import com.heytap.nearx.okhttp3.OkHttpClient

/**
 * 提供清除连接的操作接口
 */
internal class ConnectionEvictor(private val client: OkHttpClient) : IConnectionEvictor {

    /**
     * Registration happens in init, so constructing an evictor is enough to make it reachable
     * through the registry.
     */
    init {
        ConnectionEvictorRegistry.register(this)
    }

    override fun evictHost(host: String, ips: List<String>) {
        client.connectionPool().evictByHost(host)
    }
    /**
     * Each host is evicted in turn from the same connection pool.
     */
    override fun evictHosts(hosts: List<String>) {
        hosts.forEach { client.connectionPool().evictByHost(it) }
    }
}
