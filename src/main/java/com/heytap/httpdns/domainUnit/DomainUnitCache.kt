/*
 * Keeps each host's unit set for the configured operator group in memory and in DnsDao, and drops
 * it once its time has passed. getDnUnitSet reads through both stores, and updateDnUnitSet writes
 * both.
 */
package com.heytap.httpdns.domainUnit

import com.heytap.common.util.TimeUtil
import com.heytap.httpdns.DeviceResource
import com.heytap.httpdns.DnsDao
import com.heytap.httpdns.HttpDnsOptions
import com.heytap.httpdns.dnsList.CacheStore
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** Each host's unit set: memory first, then DnsDao; a set past its dnTimeout is dropped. */
class DomainUnitCache(
    private val options: HttpDnsOptions,
    private val deviceResource: DeviceResource,
    private val dnsDao: DnsDao,
    httpStat: HttpStatHelper?
) {
    val cacheStore = CacheStore<DomainUnitEntity>()

    /**
     * The operator group is part of the key: host a with aug g1 gives "a#g1".
     */
    fun cacheKey(host: String) = "$host#${options.aug}"

    fun getDnUnitSet(host: String): String? {
        val key = cacheKey(host)
        val entity = cacheStore.memoryCache.get(key).firstOrNull()
            ?: dnsDao.queryDomainUnit(host, options.aug)?.also { cacheStore.memoryCache.put(key, arrayListOf(it)) }
            ?: return null
        // dnTimeout 0 never expires. With dnTimeout 1000 and the time at 2000, the set is deleted
        // from both stores and null is returned.
        if (entity.dnTimeout in 1..TimeUtil.currentTime()) {
            cacheStore.memoryCache.remove(key)
            dnsDao.deleteDomainUnit(host, options.aug)
            return null
        }
        return entity.getDnUnitSet()
    }

    /**
     * Takes a new unit set for the host, valid until [stamp] (0: no limit). Refused when blank,
     * already past its time, or the same as the current set.
     */
    fun updateDnUnitSet(host: String, dnUnitSet: String, stamp: Long, type: String): Boolean {
        // The getDnUnitSet call may itself delete an expired set. A negative stamp passes these
        // checks and, like 0, never expires.
        if (dnUnitSet.isBlank() || stamp in 1..TimeUtil.currentTime() || dnUnitSet == getDnUnitSet(host)) {
            return false
        }
        // adg comes from the device, not the caller; the entity replaces the memory list and the
        // database row for this host and group.
        val entity = DomainUnitEntity(dnUnitSet, stamp, host, options.aug, deviceResource.deviceInfo.adg)
        cacheStore.memoryCache.put(cacheKey(host), arrayListOf(entity))
        dnsDao.updateDomainUnit(entity)
        deviceResource.logger.info("DomainUnitCache", "unit set of $host is now $dnUnitSet ($type)")
        return true
    }

    companion object {
        /** The set of a host the server gave none for. */
        @JvmStatic
        fun defaultDnUnitSet() = ""
    }
}
