/*
 * Wires HTTP DNS into HeyCenter. The init block builds the device resources, the server host
 * service and the white list, and, when HTTP DNS is enabled, DnsUnionLogic with its lookup
 * interceptor; it may also create the shared AllnetDnsClient. It registers request and response
 * header hooks, so outgoing requests carry the unit set and route data and TAP-GSLB response
 * headers reach GslbHandler. The HttpDnsHandler methods answer policy queries and record per-IP
 * connection results, and the public helpers refresh or preload hosts through DnsUnionLogic. Calls
 * that need DnsUnionLogic do nothing or return false when HTTP DNS is disabled, since the field
 * then stays null.
 */
package com.heytap.httpdns

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.bytedance.embedapplog.r
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.device.DefaultDeviceInfoProvider
import com.heytap.common.iface.DeviceInfoProvider
import com.heytap.common.iface.HttpDnsHandler
import com.heytap.common.iface.IpPredicate
import com.heytap.common.iface.RequestHeaderHandle
import com.heytap.common.iface.ResponseHeaderInterceptor
import com.heytap.common.util.TimeUtil
import com.heytap.dns.DnsHelper
import com.heytap.httpdns.allnet.AllnetDnsClient
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.command.GslbHandler
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsListCache
import com.heytap.httpdns.domainUnit.DomainUnitCache
import com.heytap.httpdns.env.ApiEnv
import com.heytap.httpdns.serverHost.ServerHostHandler
import com.heytap.httpdns.serverHost.ServerHostProvider
import com.heytap.httpdns.serverHost.ServerHostService
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.httpdns.whilteList.WhiteListManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService

/**
 * Http动态解析类
 */
class HttpDnsManager(
    private val heyCenter: HeyCenter,
    private val envConfig: EnvConfig,
    private val httpDnsConfig: HttpDnsOptions,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: DnsDao,
    private val spConfig: SharedPreferences,
    private val dnsHelper: DnsHelper?,
    private val executor: ExecutorService?
) : HttpDnsHandler {

    /**
     * Null unless enableHttpDns was set at construction; callers reach it through safe calls.
     */
    var dnsUnionLogic: DnsUnionLogic? = null
        private set
    val deviceResource: DeviceResource
    var serverHostHandler: ServerHostHandler?
        private set
    val whiteListManager: WhiteListManager
    /**
     * GslbHandler receives this manager and is built only on first access.
     */
    private val gslbHandler: Lazy<GslbHandler>

    override fun clearCache(host: String) {
        whiteListManager.clearHost(host)
    }

    /**
     * Returns 0 when HTTP DNS is off, 1 for white-listed hosts and 0 for literal IP addresses; for
     * other hosts it returns a value computed from the allnet client's policy when allnet is
     * enabled, and 0 otherwise.
     */
    override fun getHostPolicy(host: String): Int {
        if (!httpDnsConfig.enableHttpDns) {
            return 0
        }
        val ipPredicate = HeyCenter.getService(IpPredicate::class.java)
        return when {
            isInWhiteList(host) -> 1
            // The white-list check comes first, so a white-listed IP literal still gets policy 1.
            ipPredicate != null && ipPredicate.verifyAsIpAddress(host) -> 0
            allnetDnsConfig.enable -> {
                val allnetClient = AllnetDnsClient.instance
                if (allnetClient != null) {
                    r.b(AllnetDnsClient.policyOf(allnetClient))
                } else {
                    r.b(null)
                }
            }
            else -> 0
        }
    }

    @Throws(UnknownHostException::class)
    override fun markIpResult(
        host: String,
        port: Int?,
        connIp: String,
        success: Boolean,
        errorMsg: String
    ) {
        // Results are tracked only for white-listed hosts.
        if (!isInWhiteList(host)) {
            return
        }

        val dnsIps: AddressInfo = dnsUnionLogic?.getAddressInfo(host) ?: AddressInfo(
            host, DnsType.TYPE_HTTP.value,
            deviceResource.deviceInfo.carrier ?: ""
        )
        val carrier = deviceResource.deviceInfo.carrier

        val dnSet = dnsUnionLogic?.getDnUnitSet(host) ?: ""
        // Matches cached IPs by exact carrier, by a resolved address equal to connIp and, when a
        // port is given, by port; a success is kept only when markSuccess reports a change, while
        // a failure is always kept.
        val carrierSetIps = dnsIps.getIpList()
            .filter {
                it.getCarrier().equals(carrier, false)
            }.filter {
                // getByName is where the declared UnknownHostException can come from.
                InetAddress.getByName(it.getIp()).hostAddress == connIp
            }.filter { inetIp ->
                if (null != port) {
                    port == inetIp.getPort()
                } else {
                    true
                }
            }.mapNotNull { inetIp ->
                if (success) {
                    // Each successful match also becomes the latest IP, which lookupIpList tries
                    // first.
                    dnsIps.setLatelyIp(inetIp)
                    if (inetIp.markSuccess()) {
                        deviceResource.logger.debug(
                            "HttpDnsCore",
                            "mark ip success:${inetIp}"
                        )
                        inetIp
                    } else {
                        null
                    }
                } else {
                    // The failure is stored with the current time, which feeds the recent-failure
                    // check in DnsUnionLogic.isIpUsable.
                    inetIp.markFailed(1, TimeUtil.currentTime(), errorMsg)
                    deviceResource.logger.info(
                        "HttpDnsCore",
                        "mark IP failed:${inetIp}"
                    )
                    inetIp
                }
            }
        // Only the changed entries are written back to the database.
        dnsDao.updateIpInfos(carrierSetIps)

        // The availability check and any refresh run on the IO executor, off the caller's thread.
        deviceResource.ioExecutor.execute {
            if (!dnsIps.isAddressAvailable() && !success) {
                deviceResource.logger.info(
                    "HttpDnsCore",
                    "refresh dns dnSet $dnSet for has not available ip info"
                )
                // With unit sets enabled, an empty unit set blocks the refresh; with them
                // disabled, the refresh always runs.
                if (!httpDnsConfig.enableDnUnitSet || dnSet.isNotEmpty()) {
                    dnsUnionLogic?.refreshAddressInfo(dnsIps, ipCheck = false, sync = false, dnNotEmpty = false)
                }
            }
        }
    }

    override fun reportIpResult(
        url: String,
        ip: String,
        dnsType: Int,
        success: Boolean,
        dnsFailed: Boolean,
        errorMsg: String
    ) {
        // Only allnet-resolved results are reported, and only when allnet is enabled and a client
        // instance exists.
        if (dnsType == DnsType.TYPE_HTTP_ALLNET.value) {
            val resultInfo = AllnetResult()

            resultInfo.dnsFailed = dnsFailed
            resultInfo.success = success
            resultInfo.errorMsg = errorMsg

            if (allnetDnsConfig.enable) {
                val statConfig = allnetDnsConfig.statConfig
                AllnetDnsClient.instance?.let {
                    AllnetDnsClient.report(it, statConfig, url, ip, resultInfo)
                }
            }
        }
    }

    init {
        // The non-null assertion makes construction throw if HeyCenter has no DeviceInfoProvider.
        val deviceInfoProvider = heyCenter.getComponent(DeviceInfoProvider::class.java)!!
        val httpStat = heyCenter.getComponent(HttpStatHelper::class.java)
        deviceResource = DeviceResource(
            heyCenter.getContext(),
            heyCenter.getLogger(),
            spConfig,
            deviceInfoProvider,
            executor ?: HeyCenter.IOExcPool
        )

        serverHostHandler = ServerHostHandler(
            envConfig,
            httpDnsConfig,
            deviceResource,
            dnsDao,
            httpStat
        )
        // Lazy delegate: the service is built on first use, after serverHostHandler has been
        // assigned above.
        val dnsServiceClient by lazy {
            ServerHostService(
                envConfig,
                deviceResource.logger,
                dnsHelper,
                ServerHostProvider.create(envConfig, serverHostHandler!!)
            )
        }

        whiteListManager = WhiteListManager(
            envConfig,
            httpDnsConfig,
            deviceResource,
            dnsDao,
            dnsServiceClient,
            httpStat
        )
        // The inner white list loads on the IO executor without blocking construction.
        deviceResource.ioExecutor.execute {
            whiteListManager.initWhiteList(httpDnsConfig.innerWhiteList)
        }
        // The white-list interceptor is registered before DnsCombineInterceptor.
        heyCenter.addLookupInterceptors(
            WhiteListInterceptor(
                whiteListManager,
                heyCenter.getLogger()
            )
        )
        if (httpDnsConfig.enableHttpDns) {
            val dnsUnionLogic = DnsUnionLogic(
                envConfig, httpDnsConfig, deviceResource, dnsDao,
                dnsServiceClient, httpStat
            )
            heyCenter.addLookupInterceptors(
                DnsCombineInterceptor(
                    dnsUnionLogic,
                    heyCenter.getLogger(),
                    allnetDnsConfig.enable
                )
            )
            // Assigned only after the interceptor is registered; the field stays null when HTTP
            // DNS is disabled.
            this.dnsUnionLogic = dnsUnionLogic
            // 时序相关
            DomainUnitCache(
                httpDnsConfig, deviceResource, dnsDao,
                httpStat
            )
            // These instances are not stored; only their construction runs here.
            DnsListCache(httpDnsConfig, deviceResource, dnsDao)
        }

        if (allnetDnsConfig.enable) {
            val context =
                deviceResource.context
            val region =
                allnetDnsConfig.region
            val appId =
                allnetDnsConfig.appId
            val appSecret = allnetDnsConfig.appSecret
            val ioExecutor = executor ?: HeyCenter.IOExcPool
            context?.let {
                // Double-checked locking on the class keeps a single AllnetDnsClient across
                // managers; a null context skips creation.
                if (AllnetDnsClient.instance == null) {
                    synchronized(AllnetDnsClient::class.java) {
                        if (AllnetDnsClient.instance == null) {
                            // The allnet client gets its own release environment, a database from
                            // DnsDao.create and separate shared preferences, apart from this
                            // manager's.
                            val envConfig =
                                EnvConfig(
                                    ApiEnv.RELEASE,
                                    region.toUpperCase()
                                )
                            // An appId of "test" turns on verbose logging; any other appId logs
                            // warnings only.
                            val logger = if (appId == "test") {
                                Logger(LogLevel.LEVEL_VERBOSE)
                            } else {
                                Logger(LogLevel.LEVEL_WARNING)
                            }
                            val dnsDao = DnsDao.create(context, null, "", "")
                            val deviceInfo = DefaultDeviceInfoProvider(context, logger, "")
                            val allnetHttpDnsCacheName = "allnetHttpDnsInstance"
                            val deviceResourceForAllnet =
                                DeviceResource(
                                    context,
                                    logger,
                                    context.getSharedPreferences(
                                        allnetHttpDnsCacheName,
                                        Context.MODE_PRIVATE
                                    ),
                                    deviceInfo,
                                    ioExecutor
                                )
                            AllnetDnsClient.instance =
                                AllnetDnsClient(
                                    envConfig,
                                    dnsDao,
                                    deviceResourceForAllnet,
                                    AllnetDnsConfig(true, region, appId, appSecret)
                                )
                        }
                    }
                }
            }
        }
        // Every outgoing request URL gets its extra headers from buildRequestHeaders.
        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandle {
            override fun handleRequestHeader(url: String): Map<String, String> {
                return buildRequestHeaders(url)
            }
        })
        heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderInterceptor {
            override fun handleResponseHeader(url: String, headerGet: (String) -> String?) {
                onGslbResponse(url, headerGet)
            }
        })
        gslbHandler = lazy {
            GslbHandler(this)
        }
    }

    /**
     * Only responses that carry a TAP-GSLB header reach GslbHandler, together with the parsed
     * request URL.
     */
    fun onGslbResponse(url: String, headerGet: (String) -> String?) {
        val gslb = headerGet.invoke("TAP-GSLB")
        gslb?.let {
            gslbHandler.value.handleCommand(Uri.parse(url), gslb)
        }
    }

    fun buildRequestHeaders(url: String): Map<String, String> {
        val uri = Uri.parse(url)
        val host = uri.host
        // URLs without a host get no extra headers.
        if (host.isNullOrEmpty()) {
            return emptyMap()
        }
        val headers = LinkedHashMap<String, String>()
        // A per-host force-local flag in shared preferences leaves out the TAP-SET header
        // entirely.
        val forceLocalDns = deviceResource.spConfig.getBoolean("gslb_force_local_dns_$host", false)
        if (!forceLocalDns) {
            // TAP-SET is sent empty when no set is cached or the cached set is the default one.
            headers["TAP-SET"] = ""
            val tapSet = dnsUnionLogic?.getDnUnitSet(host)
            if (tapSet != null) {
                if (tapSet != DomainUnitCache.defaultDnUnitSet()) {
                    headers["TAP-SET"] = tapSet
                }
            }
        }
        // GslbHandler's headers for the host are added afterwards and can replace any key already
        // set, TAP-SET included.
        headers.putAll(gslbHandler.value.commandHeaders(host))

        val routeData: String =
            "1\u0001${deviceResource.deviceInfo.adg}\u0001${httpDnsConfig.appId}\u0001${deviceResource.deviceInfo
                .model}\u0001${deviceResource.deviceInfo.osVersion}\u0001${httpDnsConfig.appVersion}\u0001${httpDnsConfig.aug}"
        val routeDataEncode = Base64.encode(routeData.toByteArray(), Base64.NO_WRAP)
        headers["Route-Data"] = String(routeDataEncode)
        return headers
    }

    /**
     * Blocking fetch that also asks the server to refresh the unit set; it returns false when HTTP
     * DNS is disabled or the refresh failed.
     */
    fun refreshHost(host: String): Boolean {
        return dnsUnionLogic?.refreshHost(host, ipCheck = false, sync = true, dnNotEmpty = true)
            ?: false
    }

    fun resetWhiteList() {
        whiteListManager.reset()
    }

    fun isInWhiteList(host: String): Boolean {
        return whiteListManager.isInWhiteList(host)
    }

    fun isWhiteListReady(): Boolean {
        return LocalDnsCheck(this).invoke()
    }

    /**
     * The same blocking fetch as refreshHost, but with refreshSet sent as false.
     */
    fun preloadHost(host: String): Boolean {
        return dnsUnionLogic?.refreshHost(host, ipCheck = false, sync = true, dnNotEmpty = false)
            ?: false
    }

    fun updateDnUnit(
        host: String,
        dnUnitSet: String,
        validDn: Long,
        type: String
    ): Boolean {
        // The host is refetched only when the unit cache accepted the new set; otherwise the
        // result is false.
        if (dnsUnionLogic?.checkDnUnitAvailable(host, dnUnitSet, validDn, type) ?: false) {
            return dnsUnionLogic?.refreshHost(host, ipCheck = false, sync = true, dnNotEmpty = false)
                ?: false
        }
        return false
    }
}
