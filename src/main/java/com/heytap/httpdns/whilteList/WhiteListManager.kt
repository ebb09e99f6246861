/*
 * Keeps the white-listed hosts in a concurrent set that lookups read while loading adds to it.
 * initWhiteList merges the inner, stored and fetched lists and sets loaded and ready. reset
 * empties everything and loads again on the IO executor.
 */
package com.heytap.httpdns.whilteList

import com.heytap.httpdns.DeviceResource
import com.heytap.httpdns.DnsDao
import com.heytap.httpdns.EnvConfig
import com.heytap.httpdns.HttpDnsOptions
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.httpdns.serverHost.ServerHostService
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * The hosts HTTP DNS serves: the inner list, the stored list and the DNS server's list (/v2/w, one
 * host a line), which replaces the stored one.
 */
class WhiteListManager(
    private val envConfig: EnvConfig,
    private val httpDnsConfig: HttpDnsOptions,
    val deviceResource: DeviceResource,
    private val dnsDao: DnsDao,
    private val dnsServiceClient: ServerHostService,
    private val httpStat: HttpStatHelper?
) {
    private val hosts = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var loaded = false

    @Volatile
    private var ready = false

    fun initWhiteList(innerList: List<String>) {
        hosts.addAll(innerList.map { it.lowercase() })
        val stored = dnsDao.queryWhiteList()
        hosts.addAll(stored)
        // loaded is set before the network request, so isLoaded means the local lists are in,
        // while ready waits for the server.
        loaded = true
        // The request blocks the calling thread; reset runs this on the IO executor.
        val fetched = dnsServiceClient.sendRequest(
            ServerHostRequest<List<String>>("/v2/w", true)
                .validator { !it.isNullOrEmpty() }
                .parser { response ->
                    response?.takeIf { it.isSuccess }?.body?.lines()?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }
                }
                .param("region", envConfig.region)
                .param("appId", httpDnsConfig.appId)
        )
        if (fetched.isNullOrEmpty()) {
            httpStat?.reportDnsFail("/v2/w", "", envConfig.region, deviceResource.deviceInfo.adg,
                httpDnsConfig.aug, "white list empty")
            // With no server list, the manager is ready only if a stored list existed.
            ready = stored.isNotEmpty()
        } else {
            dnsDao.updateWhiteList(fetched)
            // The memory set keeps earlier hosts too; only the database copy is replaced.
            hosts.addAll(fetched)
            ready = true
        }
        deviceResource.logger.info("WhiteListManager", "white list loaded: ${hosts.size} hosts, ready $ready")
    }

    /**
     * Case is ignored, so A.com matches a stored a.com.
     */
    fun isInWhiteList(host: String) = hosts.contains(host.lowercase())

    /** Drops the host from the list, in memory and stored. */
    fun clearHost(host: String) {
        hosts.remove(host.lowercase())
        dnsDao.deleteWhiteList(host.lowercase())
    }

    /** Drops the whole list and loads it again on the IO executor. */
    fun reset() {
        loaded = false
        ready = false
        // Until the reload adds hosts again, every host counts as off the list.
        hosts.clear()
        dnsDao.deleteWhiteList(null)
        deviceResource.ioExecutor.execute { initWhiteList(httpDnsConfig.innerWhiteList) }
    }

    fun isLoaded() = loaded

    /** True once the server's list (or a stored one) is in. */
    fun isReady() = ready
}
