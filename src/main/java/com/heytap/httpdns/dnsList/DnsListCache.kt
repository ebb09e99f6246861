/*
 * Caches AddressInfo lists in memory by string key, and loads a host's HTTP-type IPs from DnsDao
 * when memory has none.
 */
package com.heytap.httpdns.dnsList

import com.heytap.common.bean.DnsType
import com.heytap.httpdns.DeviceResource
import com.heytap.httpdns.DnsDao
import com.heytap.httpdns.HttpDnsOptions
import java.util.concurrent.ConcurrentHashMap

/** Entries kept in memory, by key. */
class CacheStore<T> {
    val memoryCache = MemoryCache<T>()

    class MemoryCache<T> {
        private val map = ConcurrentHashMap<String, List<T>>()

        // A missing key gives an empty list, never null.
        fun get(key: String): List<T> = map[key] ?: emptyList()

        fun put(key: String, value: List<T>) {
            map[key] = value
        }

        fun remove(key: String) = map.remove(key)
    }
}

/** Each host's HTTP DNS IPs for the current carrier: memory first, then DnsDao. */
class DnsListCache(
    options: HttpDnsOptions,
    private val deviceResource: DeviceResource,
    private val dnsDao: DnsDao
) {
    val cacheStore = CacheStore<AddressInfo>()

    /**
     * Example: host a with a null carrier gives "a#".
     */
    fun cacheKey(host: String, carrier: String?) = "$host#${carrier ?: ""}"

    fun getAddressInfo(host: String): AddressInfo? {
        val carrier = deviceResource.deviceInfo.carrier ?: ""
        val key = cacheKey(host, carrier)
        // Only the first entry of the stored list is used.
        cacheStore.memoryCache.get(key).firstOrNull()?.let { return it }
        // A database miss is not cached, so every later call for that host queries again.
        val stored = dnsDao.queryAddressInfo(host, carrier, DnsType.TYPE_HTTP.value) ?: return null
        cacheStore.memoryCache.put(key, arrayListOf(stored))
        return stored
    }
}
