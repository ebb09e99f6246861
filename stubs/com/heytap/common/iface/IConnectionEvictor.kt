// Stand-in for the outside connection evictor interface: drops pooled connections of a host.
package com.heytap.common.iface

interface IConnectionEvictor {
    fun evictHost(host: String, ips: List<String>)

    fun evictHosts(hosts: List<String>)
}
