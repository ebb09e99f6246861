/*
 * Exercises HttpDnsManager wired into a HeyCenter under Robolectric, with StandInServer answering
 * from a zone file that tests rewrite partway through. Every test builds its manager through
 * manager(), which registers a device-info provider, constructs the manager on the single io
 * executor and drains that executor so startup work has run. Lookups go through HeyCenter.lookup,
 * so the results show the manager's routing: whitelisted names go to the server and its caches,
 * and other names go to local DNS or the allnet client. Rewriting the zone after a first lookup
 * separates a cached answer from a fresh fetch, and drain() follows every step that queues
 * background work.
 */
package com.heytap.httpdns

import android.util.Base64
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.DnsResponse
import com.heytap.common.bean.DnsType
import com.heytap.common.device.DefaultDeviceInfoProvider
import com.heytap.common.iface.DeviceInfoProvider
import com.heytap.common.iface.IConnectionEvictor
import com.heytap.httpdns.allnet.AllnetDnsClient
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.env.ApiEnv
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.io.File
import java.util.concurrent.Executors

/** The manager built as HeyCenterFactory builds it, against the stand-in DNS server. */
@RunWith(RobolectricTestRunner::class)
class HttpDnsManagerTest {
    /**
     * The only name in the zone file; tests expect it to be whitelisted without appearing in
     * innerWhiteList.
     */
    private val host = "api.example.test"
    /**
     * JUnit makes a new instance for each test, so each test gets its own zone file.
     */
    private val zone: File = File.createTempFile("zone", ".txt")
    private lateinit var standIn: StandInServer
    /**
     * One thread runs tasks in submission order, which drain() depends on.
     */
    private val io = Executors.newSingleThreadExecutor()

    @Before
    fun setUp() {
        // Each line holds a name, a unit set, a number and comma-separated IPs; unitA has two
        // addresses and unitB has one, and updateDnUnit switches to unitB later.
        zone.writeText("$host unitA 600 10.0.0.1,10.0.0.2\n$host unitB 600 10.0.1.1\n")
        standIn = StandInServer(zone = zone).start()
        // Must be set before manager() runs, so the release environment points at this server.
        System.setProperty("httpdns.server.release", standIn.baseUrl)
    }

    @After
    fun tearDown() {
        standIn.stop()
        io.shutdownNow()
        zone.delete()
    }

    /**
     * inner feeds innerWhiteList, allnet turns on AllnetDnsConfig and enabled sets enableHttpDns.
     * Every call builds a new HeyCenter but reuses the database "dns.db" and the preferences
     * "dns", so a second manager in one test starts from what the first stored.
     */
    private fun manager(inner: List<String> = emptyList(), allnet: Boolean = false, enabled: Boolean = true): Pair<HeyCenter, HttpDnsManager> {
        val app = RuntimeEnvironment.getApplication()
        val logger = Logger(LogLevel.LEVEL_NONE)
        val center = HeyCenter(app, logger)
        center.regComponent(DeviceInfoProvider::class.java, DefaultDeviceInfoProvider(app, logger, ""))
        val manager = HttpDnsManager(
            center, EnvConfig(ApiEnv.RELEASE, "CN"), HttpDnsOptions(enableHttpDns = enabled, innerWhiteList = inner),
            AllnetDnsConfig(allnet, "cn", "app", "secret"), DnsDao.create(app, logger, "dns.db", ""),
            app.getSharedPreferences("dns", 0), null, io
        )
        // Returning only after the drain lets tests call isWhiteListReady or look up at once.
        drain()
        return center to manager
    }

    /**
     * Each empty task waits behind everything queued before it; three rounds also catch tasks
     * queued by tasks, up to three levels deep.
     */
    private fun drain() = repeat(3) { io.submit {}.get() }

    private fun lookup(center: HeyCenter, name: String, port: Int? = null) =
        center.lookup(DnsRequest("https://$name/", DnsIndex(name, port)))

    private fun DnsResponse.ips() = ipList.map { it.getIp() }.toSet()

    @Test
    fun whiteListedHostResolvesFromServerThenFromCaches() {
        val (center, _) = manager()
        val first = lookup(center, host, 443)
        // Code 100 here, against 0 for the local-DNS lookups in the next test.
        assertEquals(100, first.code)
        assertEquals(setOf("10.0.0.1", "10.0.0.2"), first.ips())
        // Every IP carries the port from DnsIndex, and the request records the unit set under
        // DOMAIN_UNIT_SET.
        assertTrue(first.ipList.all { it.getPort() == 443 })
        assertEquals("unitA", first.request.getExtra("DOMAIN_UNIT_SET"))

        // The server now holds a different address, so getting the old pair back shows the answer
        // came from the manager's memory.
        zone.writeText("$host unitA 600 10.9.9.9\n")
        assertEquals(setOf("10.0.0.1", "10.0.0.2"), lookup(center, host, 443).ips())
        // A new HeyCenter and manager start with an empty memory cache but share dns.db, so the
        // old pair here comes from the stored record.
        val (fromDao, _) = manager()
        assertEquals(setOf("10.0.0.1", "10.0.0.2"), lookup(fromDao, host, 443).ips())
    }

    @Test
    fun unlistedHostGoesToLocalDnsOrAllnet() {
        val (center, _) = manager()
        val local = lookup(center, "localhost")
        assertEquals(0, local.code)
        // Local DNS answers with code 0 and loopback addresses only.
        assertTrue(local.ipList.isNotEmpty() && local.ipList.all { it.getInetAddress()!!.isLoopbackAddress })

        // AllnetDnsClient.instance is shared, so it is cleared before the allnet manager is built
        // and again at the end, leaving no client for other tests.
        AllnetDnsClient.instance = null
        val (allnetCenter, allnetManager) = manager(allnet = true)
        // With allnet on, a name outside the whitelist gets POLICY_ALLNET instead of 0.
        assertEquals(AllnetDnsClient.POLICY_ALLNET, allnetManager.getHostPolicy("localhost"))
        // An IP literal is told apart by the IpPredicate service and stays with local DNS.
        assertEquals(0, allnetManager.getHostPolicy("10.1.2.3"))
        val allnet = lookup(allnetCenter, "localhost")
        assertEquals(100, allnet.code)
        // Every IP is tagged TYPE_HTTP_ALLNET, and the code is 100 as for a server answer.
        assertTrue(allnet.ipList.isNotEmpty() && allnet.ipList.all { it.getDnsType() == DnsType.TYPE_HTTP_ALLNET.value })
        AllnetDnsClient.instance = null
    }

    @Test
    fun whiteListLoadsResetsAndClearsHost() {
        val (_, manager) = manager(inner = listOf("inner.example.test"))
        assertTrue(manager.isWhiteListReady())
        assertTrue(manager.isInWhiteList(host))
        assertTrue(manager.isInWhiteList("inner.example.test"))
        assertFalse(manager.isInWhiteList("localhost"))

        // clearCache drops the host from the whitelist too; resetWhiteList queues a reload on io,
        // which drain() waits for.
        manager.clearCache(host)
        assertFalse(manager.isInWhiteList(host))
        manager.resetWhiteList()
        drain()
        assertTrue(manager.isInWhiteList(host))
        assertTrue(manager.isWhiteListReady())
    }

    @Test
    fun failureLeavingNoUsableIpRefreshes() {
        val (center, manager) = manager()
        lookup(center, host)
        // The new zone address can appear only if the manager fetches again.
        zone.writeText("$host unitA 600 10.0.0.3\n")
        manager.markIpResult(host, null, "10.0.0.1", false, "refused")
        drain()
        // The recently failed IP is skipped; another is still usable, so nothing is fetched.
        assertEquals(setOf("10.0.0.2"), lookup(center, host).ips())
        // With both IPs failed, nothing usable is left, so the lookup fetches and returns the
        // rewritten zone's address.
        manager.markIpResult(host, null, "10.0.0.2", false, "refused")
        drain()
        assertEquals(setOf("10.0.0.3"), lookup(center, host).ips())
    }

    @Test
    fun hostPolicies() {
        val (_, manager) = manager()
        // 1 for a whitelisted host, 0 for an unlisted one, and 0 for any host when enableHttpDns
        // is false.
        assertEquals(1, manager.getHostPolicy(host))
        assertEquals(0, manager.getHostPolicy("localhost"))
        assertEquals(0, manager(enabled = false).second.getHostPolicy(host))
    }

    @Test
    fun requestHeadersAndGslbForceLocal() {
        // Whitelisting localhost sends it to the server, so forcing it local later changes its
        // code from 100 to 0.
        val (center, _) = manager(inner = listOf("localhost"))
        val url = "https://$host/path"
        // Before any lookup, TAP-SET is empty, no GSLB key is sent, and Route-Data is Base64 text
        // whose first two characters are checked.
        val before = center.requestHeaders(url)
        assertEquals("", before["TAP-SET"])
        assertNull(before["TAP-GSLB-KEY"])
        assertTrue(String(Base64.decode(before["Route-Data"], Base64.NO_WRAP)).startsWith("1\u0001"))
        lookup(center, host)
        assertEquals("unitA", center.requestHeaders(url)["TAP-SET"])

        assertEquals(100, lookup(center, "localhost").code)
        // The header value holds a key and a force_local flag, separated by a semicolon.
        center.handleResponseHeaders("https://localhost/") { if (it == "TAP-GSLB") "7;force_local" else null }
        val forced = center.requestHeaders("https://localhost/")
        // Once forced local, TAP-SET is dropped, the key is sent back in TAP-GSLB-KEY and lookups
        // go to local DNS.
        assertFalse(forced.containsKey("TAP-SET"))
        assertEquals("7", forced["TAP-GSLB-KEY"])
        assertEquals(0, lookup(center, "localhost").code)
    }

    @Test
    fun refreshAndUnitSetChangeReachEvictor() {
        val (center, manager) = manager()
        val evicted = ArrayList<Pair<String, List<String>>>()
        // Records every evictHost call and ignores evictHosts.
        ConnectionEvictorRegistry.register(object : IConnectionEvictor {
            override fun evictHost(host: String, ips: List<String>) {
                evicted.add(host to ips)
            }

            override fun evictHosts(hosts: List<String>) = Unit
        })
        assertTrue(manager.refreshHost(host))
        assertTrue(manager.preloadHost(host))
        val validUntil = System.currentTimeMillis() + 60_000
        // Switching to unitB succeeds once; repeating the same unit returns false.
        assertTrue(manager.updateDnUnit(host, "unitB", validUntil, "gslb"))
        assertFalse(manager.updateDnUnit(host, "unitB", validUntil, "gslb"))
        assertEquals(setOf("10.0.1.1"), lookup(center, host).ips())
        // The evictor last heard of the host with the new unit's address list.
        assertEquals(host to listOf("10.0.1.1"), evicted.last())
    }

    @Test
    fun expiredIpsServedThenRefreshedInBackground() {
        val (center, manager) = manager()
        lookup(center, host)
        // An expire of 0 marks every cached IP as expired without removing it.
        manager.dnsUnionLogic!!.getAddressInfo(host)!!.getIpList().forEach { it.setExpire(0) }
        zone.writeText("$host unitA 600 10.0.0.7\n")
        // Expired IPs are still returned while a refresh is queued on io.
        assertEquals(setOf("10.0.0.1", "10.0.0.2"), lookup(center, host).ips())
        drain()
        assertEquals(setOf("10.0.0.7"), lookup(center, host).ips())
    }

    @Test
    fun parseIpInfoLines() {
        val logic = manager().second.dnsUnionLogic!!
        // An empty line and a line whose second field is not a number both give null.
        assertNull(logic.parseIpInfo(host, "", "", "u"))
        assertNull(logic.parseIpInfo(host, "", "10.0.0.6,x,7,0,0", "u"))
        // With two fields, the ttl becomes 3600 rather than the given 30, and no unit set is
        // attached.
        val short = logic.parseIpInfo(host, "", "10.0.0.5,30", "u")!!
        assertEquals(listOf<Any?>("10.0.0.5", 3600L, null), listOf(short.getIp(), short.getTtl(), short.getDnUnitSet()))
        // Surrounding spaces are trimmed; with three fields, the given ttl and weight are kept and
        // the unit argument is set.
        val full = logic.parseIpInfo(host, "", " 10.0.0.6,30,7 ", "u")!!
        assertEquals(listOf<Any?>("10.0.0.6", 30L, 7, "u"), listOf(full.getIp(), full.getTtl(), full.getWeight(), full.getDnUnitSet()))
    }
}
