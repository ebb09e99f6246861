/*
 * Core of HTTP DNS resolution: it keeps per-host unit sets in DomainUnitCache and
 * per-host-and-carrier IP lists in DnsListCache, each held in memory and in DnsDao. lookupDnsIps
 * is the read path used by DnsCombineInterceptor. It picks a unit set, reads cached IPs through
 * lookupIpList and, depending on the returned code, refreshes on the calling thread or in the
 * background. fetchDnUnitAndIps is the write path: it allows one request per host and carrier at a
 * time, parses the reply with DnsResponseParser, and writes the unit set and IP list to both
 * memory and the database. isIpUsable decides which cached IPs a lookup may return.
 */
package com.heytap.httpdns

import com.bytedance.embedapplog.r
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.util.WeightRandom
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.dnsList.DnsListCache
import com.heytap.httpdns.domainUnit.DomainUnitCache
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.httpdns.serverHost.ServerHostService
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentSkipListSet

class DnsUnionLogic(
    private val dnsEnv: EnvConfig,
    private val dnsConfig: HttpDnsOptions,
    val deviceResource: DeviceResource,
    private val dnsDao: DnsDao,
    private val dnsServiceClient: ServerHostService,
    private val httpStat: HttpStatHelper?
) {

    /**
     * Exposes the options to DnsResponseParser, which reads enableDnUnitSet.
     */
    val config: HttpDnsOptions
        get() = dnsConfig

    /**
     * Unit-set cache keyed by host; fetchDnUnitAndIps writes its memoryCache directly.
     */
    private val domainUnitCache: DomainUnitCache = DomainUnitCache(
        dnsConfig, deviceResource, dnsDao, httpStat
    )

    /**
     * IP list cache keyed by host plus carrier; both lookupIpList and fetchDnUnitAndIps read and
     * write its memoryCache.
     */
    private val dnsListCache: DnsListCache = DnsListCache(
        dnsConfig, deviceResource, dnsDao
    )

    /**
     * Lazy, so the logger is read from deviceResource only on first use.
     */
    internal val logger: Logger by lazy {
        deviceResource.logger
    }

    /**
     * Used when no cached AddressInfo exists for a host; a null carrier becomes an empty string,
     * so later case-insensitive carrier comparisons always have a value.
     */
    private fun createAddressInfo(domain: String): AddressInfo {
        val carrier = deviceResource.deviceInfo.carrier
        return AddressInfo(domain, DnsType.TYPE_HTTP.value, carrier ?: "")
    }

    fun getAddressInfo(host: String): AddressInfo? {
        return dnsListCache.getAddressInfo(host)
    }

    fun getDnUnitSet(host: String): String? {
        return domainUnitCache.getDnUnitSet(host)
    }

    /**
     * 请求ipList和域名组数据
     */
    fun refreshHost(
        host: String,
        ipCheck: Boolean,
        sync: Boolean,
        dnNotEmpty: Boolean
    ): Boolean {
        // Falls back to a new, empty AddressInfo when the host has no cached entry.
        return refreshAddressInfo(getAddressInfo(host) ?: createAddressInfo(host), ipCheck, sync, dnNotEmpty)
    }

    /**
     * Returns whatever updateDnUnitSet reports; HttpDnsManager.updateDnUnit refetches the host
     * only when this is true.
     */
    fun checkDnUnitAvailable(host: String, dnUnitSet: String, stamp: Long, type: String): Boolean {
        return domainUnitCache.updateDnUnitSet(host, dnUnitSet, stamp, type)
    }

    fun refreshAddressInfo(
        addressInfo: AddressInfo,
        ipCheck: Boolean,
        sync: Boolean,
        dnNotEmpty: Boolean
    ): Boolean {
        // A refresh counts as successful only when a non-blank unit set and at least one IP came
        // back.
        val task = {
            val info = fetchDnUnitAndIps(addressInfo, ipCheck, dnNotEmpty)

            !(info == null || info.first == null || info.second.isNullOrEmpty())
        }
        return if (sync) {
            task()
        } else {
            deviceResource.ioExecutor.execute(AsyncTaskRunnable(task))
            // The asynchronous path always reports false, because the result is not known yet.
            false
        }
    }

    /**
     * Keys of refreshes in flight; a concurrent set lets add() act as a per-key guard across
     * threads.
     */
    private val refreshingHosts = ConcurrentSkipListSet<String>()

    fun fetchDnUnitAndIps(
        addressInfo: AddressInfo,
        ipCheck: Boolean,
        dnNotEmpty: Boolean
    ): Pair<String?, List<IpInfo>?>? {

        var response: Pair<DomainUnitEntity?, List<IpInfo>?>? = null
        val key = dnsListCache.cacheKey(addressInfo.getHost(), addressInfo.getCarrier())
        // add returns false when another thread is already refreshing this key; then nothing is
        // sent and null is returned.
        if (refreshingHosts.add(key)) {
            val carrier = deviceResource.deviceInfo.carrier

            if (ipCheck) {
                // ipCheck adds a one-second pause before the request; lookupDnsIps sets it only
                // for the background refresh of expired entries.
                Thread.sleep(1000)
            }
            val domain = addressInfo.getHost()

            // The request carries the host, region, device adg, current unit set, whether to
            // refresh the set and, if configured, aug; DnUnitValidator and DnsResponseParser
            // decide what counts as a usable reply.
            val requestBuilder = ServerHostRequest<Pair<DomainUnitEntity?, List<IpInfo>?>>(
                "/v2/d", true
            ).validator(DnUnitValidator.instance)
                .parser(
                    DnsResponseParser(
                        this,
                        "/v2/d", addressInfo, domain, carrier
                    )
                )
                .param("dn", domain)
                .param("region", dnsEnv.region)
                .param("adg", deviceResource.deviceInfo.adg).apply {
                    var setFromCache =
                        domainUnitCache.getDnUnitSet(
                            domain
                        )

                    // With no cached set, the default unit set is sent as the set parameter.
                    setFromCache = if (setFromCache.isNullOrEmpty()) {
                        DomainUnitCache.defaultDnUnitSet()
                    } else {
                        domainUnitCache.getDnUnitSet(
                            domain
                        ).toString()
                    }

                    param("set", setFromCache)
                    param("refreshSet", dnNotEmpty.toString())
                    val operator = dnsConfig.aug
                    if (operator.isNotEmpty()) {
                        param("aug", operator)
                    }
                }
            response = dnsServiceClient.sendRequest(requestBuilder)

            // A null response leaves both caches untouched and only releases the key.
            if (response != null) {

                val entity = response.first

                if (entity != null) {
                    val domainUnitKey = domainUnitCache.cacheKey(addressInfo.getHost())
                    // The old memory entry is always removed first, so a blank unit set leaves the
                    // host with no cached set rather than the previous one.
                    domainUnitCache.cacheStore
                        .memoryCache.apply {
                            remove(domainUnitKey)
                            if (!entity.getDnUnitSet().isNullOrBlank()) {
                                put(
                                    domainUnitKey,
                                    arrayListOf(entity)
                                )
                            }
                        }
                    // The database mirrors the memory change: a blank set deletes the stored unit
                    // for this host and aug, and otherwise the entity is written.
                    if (entity.getDnUnitSet().isNullOrBlank()) {
                        dnsDao.deleteDomainUnit(addressInfo.getHost(), dnsConfig.aug)
                    } else {
                        dnsDao.updateDomainUnit(
                            entity
                        )
                    }
                }

                // A blank set is returned as null, so refreshAddressInfo treats the refresh as
                // failed.
                val dnSet = if (entity != null) {
                    if (!entity.getDnUnitSet().isNullOrBlank()) {
                        entity.getDnUnitSet()
                    } else {
                        null
                    }
                } else {
                    null
                }

                var ipList = response.second
                if (!ipList.isNullOrEmpty()) {

                    //上一次的IP列表中最近失败的IP
                    val failedInfoList = ArrayList<IpInfo>()
                    val dataProvider = dnsListCache.cacheStore
                        .memoryCache

                    // The previous IP list for this host and carrier, used to carry over entries
                    // that failed recently.
                    val dnIps = dataProvider.get(key).firstOrNull()
                    // Only previous entries that failed recently and also appear in the new list
                    // are kept; for example, old [A failed, B] and new [A, C] keeps the old A.
                    dnIps?.getIpList()?.forEach {
                        if (it.isFailedRecently()) {
                            ipList.forEach { pre ->
                                if (pre.getIp() == it.getIp()) {
                                    failedInfoList.add(it)
                                }
                            }
                        }
                    }

                    // The new list replaces the stored one; toMutableList copies it, so appending
                    // failed entries below leaves the parsed list unchanged.
                    addressInfo.setIpList(ipList.toMutableList())

                    // Carried-over failed entries take the new expiry and weight from the matching
                    // fresh entry but keep their failure record.
                    addressInfo.getIpList().forEach { dns ->
                        failedInfoList.forEach {
                            if (it.getIp() == dns.getIp()) {
                                it.setExpire(dns.getExpire())
                                it.setWeight(dns.getWeight())
                            }
                        }
                    }

                    // The failed copies go after the fresh entries, so an IP can appear twice:
                    // once fresh and once with its failure data.
                    addressInfo.getIpList().addAll(failedInfoList)
                    //清理最近选择的IP
                    addressInfo.setLatelyIp(null)

                    // Memory and database are both updated before clients are told about the
                    // change.
                    dataProvider.put(key, arrayListOf(addressInfo))

                    dnsDao.updateAddressInfo(
                        addressInfo
                    )
                    logger.debug(
                        "DnsUnionLogic",
                        "notify ${addressInfo.getHost()} ip list change to client for evict the connection "
                    )

                    // Listeners receive only the freshly fetched IPs, without the carried-over
                    // failed ones.
                    IpChangeNotifier.notifyIpChanged(
                        addressInfo.getHost(),
                        ArrayList(ipList.map { it.getIp() })
                    )
                    // The returned list includes the appended failed entries.
                    ipList = addressInfo.getIpList()
                }

                // The key is released on both the null and non-null response paths, so later
                // refreshes for this host can run.
                refreshingHosts.remove(key)

                return Pair(dnSet, ipList)

            } else {
                refreshingHosts.remove(key)
            }
        }
        return null
    }

    /**
     * Returns the unit set (an empty string when none is known even after a refresh) and the IPs
     * for the host; it may block on a network refresh.
     */
    fun lookupDnsIps(
        dnsIndex: DnsIndex
    ): Pair<String, List<IpInfo>> {
        val dnUnitSet: String
        val ipList: List<IpInfo>
        val dnsSet0 = getDnUnitSet(dnsIndex.host)

        //非空，使用缓存里的域名组查询ip列表
        if (dnsSet0 != null) {
            //读取ip列表缓存
            logger.info(
                "DnsUnionLogic",
                "dns unit cache hit $this for ${dnsIndex.host}, start lookup from cache"
            )
            dnUnitSet = dnsSet0
            // lookupIpList returns code 0 for a usable hit, 1 for a miss and 2 when all matching
            // IPs have expired.
            val operateAction = lookupIpList(dnsIndex, dnUnitSet)
            when (operateAction.first) {
                //未命中，需要同步马上刷新
                1 -> {
                    logger.debug(
                        "DnsUnionLogic",
                        "ip list refresh now"
                    )
                    refreshHost(dnsIndex.host, ipCheck = false, sync = true, dnNotEmpty = true)
                    // The second lookup reads what the synchronous refresh just cached; its code
                    // is ignored, so a cache that is still empty yields an empty list.
                    ipList = lookupIpList(dnsIndex, dnUnitSet).second
                }
                //命中, 已过期，使用后异步刷新
                2 -> {
                    logger.debug(
                        "DnsUnionLogic",
                        "ip list async refresh"
                    )
                    // The expired IPs are returned now, while a background refresh with the
                    // one-second delay updates the cache.
                    refreshHost(dnsIndex.host, ipCheck = true, sync = false, dnNotEmpty = false)
                    ipList = operateAction.second
                }
                //命中, 正常使用
                else -> {
                    ipList = operateAction.second
                }
            }
        } else {//为空
            // With no cached unit set, the refresh runs on this thread before the cache is read.
            refreshHost(dnsIndex.host, ipCheck = false, sync = true, dnNotEmpty = true)
            logger.info(
                "DnsUnionLogic",
                "pull dns unit and ip list sync"
            )
            // If the refresh produced no set, the empty string makes isIpUsable accept entries of
            // any unit set.
            dnUnitSet = getDnUnitSet(dnsIndex.host) ?: ""
            val operateAction =
                lookupIpList(dnsIndex, dnUnitSet)
            ipList = operateAction.second
        }
        return Pair(dnUnitSet, ipList)
    }

    /**
     * Builds the ordered IP list for a lookup: the latest successful IP when it is still valid,
     * otherwise a weighted pick followed by the other usable entries; the port defaults to 80 when
     * the index has none.
     */
    private fun lookupIpList(dnsIndex: DnsIndex, dnUnitSet: String): Pair<Int, List<IpInfo>> {

        val ipLists = ArrayList<IpInfo>()
        val carrier = deviceResource.deviceInfo.carrier

        val host = dnsIndex.host
        val local = getAddressInfo(host) ?: createAddressInfo(host)

        // A usable, unexpired latest IP ends the lookup with a single-entry list and code 0; an
        // expired one stays at the head and the full list is built after it.
        local.getLatelyIp()?.let {
            val port = dnsIndex.port ?: 80
            if (isIpUsable(it, port, dnUnitSet, carrier)) {
                ipLists.add(it)
                if (!it.isExpire() && ipLists.size > 0) {
                    ipLists.forEach {
                        resolveInetAddress(it)
                    }
                    logger.debug(
                        "DnsUnionLogic",
                        "late Ip cache hit :${ipLists}"
                    )
                    return Pair(0, ipLists)
                }
            }
        }

        //把可用但端口不同的IP按请求端口补充进列表
        val appendList = ArrayList<IpInfo>()
        // Passing port 0 to isIpUsable selects only entries stored with port 0, and each one is
        // copied with the request port.
        local.getIpList().forEach {
            if (isIpUsable(it, 0, dnUnitSet, carrier)) {
                val ipInfo = IpInfo(
                    it.getHost(), it.getDnsType(),
                    it.getTtl(), it.getCarrier(),
                    it.getIp(), dnsIndex.port ?: 80,
                    it.getWeight(), it.getDnUnitSet(),
                    it.getFailCount(), it.getFailTime(),
                    it.getFailMsg(), it.getExpire(), it.getInetAddress()
                )
                appendList.add(
                    ipInfo
                )

                // A copy is dropped again when the list already has an entry with the same IP, the
                // request port, the same carrier and a compatible unit set; for example, on port
                // 443, IP X stored with both port 0 and 443 adds nothing.
                local.getIpList().forEach { inetIpInfo ->
                    val realExist = it.getIp() == inetIpInfo.getIp()
                            && (dnsIndex.port
                        ?: 80) == inetIpInfo.getPort()
                            && inetIpInfo.getCarrier().equals(carrier ?: "", true)
                            && if (dnUnitSet.isNotEmpty() && !inetIpInfo.getDnUnitSet().isNullOrBlank()) {
                        inetIpInfo.getDnUnitSet()?.equals(dnUnitSet, true) ?: false
                    } else {
                        true
                    }
                    if (realExist) {
                        appendList.remove(ipInfo)
                    }
                }
            }
        }

        // New port-specific copies are saved to the database and the memory cache, so the next
        // lookup finds them directly.
        if (appendList.size != 0) {
            local.getIpList().addAll(appendList)
            //本地缓存
            dnsDao.updateAddressInfo(local)
            val key =
                dnsListCache.cacheKey(local.getHost(), local.getCarrier())
            dnsListCache.cacheStore
                .memoryCache
                .put(key, arrayListOf(local))
        }

        // Usable entries for the request port; this can include the latest IP already added above.
        val available: List<IpInfo> = local.getIpList().filter {
            val port = dnsIndex.port ?: 80
            isIpUsable(it, port, dnUnitSet, carrier)
        }

        val notExpireItems = available.filter {
            !it.isExpire()
        }

        // Unexpired entries are preferred; if every usable entry has expired, the pick is made
        // from the expired ones.
        val items = if (notExpireItems.isNotEmpty()) {
            //按权重选取
            WeightRandom.select(
                notExpireItems
            ) ?: notExpireItems.first()
        } else {
            if (available.isEmpty()) {
                null
            } else {
                WeightRandom.select(
                    available
                ) ?: available.first()
            }
        }

        // The chosen entry goes first, and all other usable entries follow in stored order.
        items?.let { bestOne ->
            ipLists.add(bestOne)
            available.forEach {
                if (bestOne != it) {
                    ipLists.add(it)
                }
            }
        }

        // Code 2 tells lookupDnsIps to return these expired entries and refresh in the background.
        val code = if (ipLists.isNotEmpty() && notExpireItems.isEmpty()) {
            logger.debug(
                "DnsUnionLogic",
                "all match ip expire:$available"
            )
            2
        } else {
            0
        }

        // Every returned entry has its InetAddress resolved first; an empty list yields code 1, so
        // the caller refreshes synchronously.
        return if (ipLists.isNotEmpty()) {
            ipLists.forEach {
                resolveInetAddress(it)
            }
            logger.debug(
                "DnsUnionLogic",
                "ip list cache hit :ip info $ipLists"
            )
            Pair(code, ipLists)
        } else {
            logger.debug(
                "DnsUnionLogic",
                "ip list cache not hit"
            )
            Pair(1, emptyList())
        }
    }

    /**
     *  line: ip,ttl,weight
     *
     */
    internal fun parseIpInfo(host: String, carrier: String, line: String, dnsSet: String?): IpInfo? {
        // Returns null for an empty line, an empty first field, or a TTL or weight that fails to
        // parse.
        if (line.isEmpty()) {
            logger.debug(
                "DnsUnionLogic", "parseIpInfo empty line."
            )
            return null
        }
        val record: List<String> = line.trim().split(",").dropLastWhile { it.isEmpty() }
        if (record.isEmpty()) {
            return null
        }
        val ip: String
        if (record.size < 3) {
            ip = record[0]
            if (ip.isEmpty()) {
                return null
            }
            return IpInfo(
                host, DnsType.TYPE_HTTP.value, 3600L, carrier, ip
            )
        }
        // A non-numeric TTL or weight throws inside the try, and the line is skipped; fields after
        // the third are ignored.
        try {
            ip = record[0]
            val ttl = record[1].toLong()
            val weight = record[2].toInt()
            val ipInfo = IpInfo(
                host,
                DnsType.TYPE_HTTP.value,
                ttl, carrier, ip, weight = weight, dnUnitSet = dnsSet
            )
            logger.debug(
                "DnsUnionLogic",
                "parseIpInfo--line:$line, info:$ipInfo"
            )
            return ipInfo
        } catch (e: Throwable) {
            logger.warn(
                "DnsUnionLogic",
                "parseIpInfo--Exception:",
                e
            )
            return null
        }
    }

    /**
     * Adds the region, device adg and aug to the failure report; it does nothing when no
     * HttpStatHelper was given.
     */
    internal fun reportDnsFail(eCode: String, host: String, errorMsg: String) {
        httpStat?.reportDnsFail(
            eCode, host,
            dnsEnv.region,
            deviceResource.deviceInfo.adg,
            dnsConfig.aug,
            errorMsg
        )
    }

    /**
     * Sets and returns the entry's InetAddress; when neither branch applies, the address the entry
     * already held is returned, and an UnknownHostException is logged and yields null while the
     * entry stays in the list.
     */
    private fun resolveInetAddress(info: IpInfo): InetAddress? {
        var inetAddress: InetAddress?
        try {
            if (r.b0(info.getIp())) {
                info.setInetAddress(
                    InetAddress.getByAddress(
                        info.getHost(),
                        r.h0(
                            info.getIp()
                        )
                    )
                )
            } else if (r.d0(info.getIp())) {
                info.setInetAddress(InetAddress.getByName(info.getIp()))
            }
            inetAddress = info.getInetAddress()
        } catch (e: UnknownHostException) {
            logger.warn(
                "DnsUnionLogic",
                "create inetAddress fail ${info.getIp()}"
            )
            inetAddress = null
        }
        return inetAddress
    }

    /**
     * Every entity starts with dnTimeout 0 and takes aug and the device adg from the current
     * configuration.
     */
    internal fun createDomainUnitEntity(host: String, dnUnitSet: String): DomainUnitEntity {
        logger.info(
            "DnsUnionLogic",
            "requestDnUnitSetThread success. host:$host, dnUnitSet:$dnUnitSet"
        )
        return DomainUnitEntity(
            dnUnitSet = dnUnitSet,
            dnTimeout = 0,
            domain = host,
            operator = dnsConfig.aug,
            adg = deviceResource.deviceInfo.adg
        )
    }

    /**
     * Rejects IPs that failed in the last 30 minutes (1,800,000 ms) or have a different port or
     * carrier (compared case-insensitively, with a null carrier read as empty); the unit set is
     * compared only when the wanted set is non-empty and the entry's set is non-blank.
     */
    private fun isIpUsable(info: IpInfo, expectedPort: Int, dnUnitSet: String, carrier: String?): Boolean {
        return if (info.isFailedRecently(1800000L)) {
            //最近30分钟内失败过的IP不再采用
            false
        } else {
            if (expectedPort != info.getPort()) {
                false
            } else {
                if (!info.getCarrier().equals(carrier ?: "", true)) {
                    false
                } else {
                    if (dnUnitSet.isEmpty()) {
                        true
                    } else {
                        if (info.getDnUnitSet().isNullOrBlank()) {
                            true
                        } else {
                            info.getDnUnitSet()?.equals(dnUnitSet, true) ?: false
                        }
                    }
                }
            }
        }
    }
}
