/*
 * Builds an OkHttpClient through a HeyConfig with HTTP DNS on for one made-up host, which only the
 * StandInServer's zone file resolves. Requests go to a loopback HttpServer that records each
 * caller's port and headers. The tests check the components placed in the client's HeyCenter and
 * the headers added to requests. They also check that an IP change after a refresh drops pooled
 * connections, and that reporting a failed IP refreshes the host to the zone's new address. Tests
 * rewrite the zone file to change the DNS answer.
 */
package com.heytap.okhttp.extension

import com.heytap.common.LogLevel
import com.heytap.common.device.DefaultDeviceInfoProvider
import com.heytap.common.iface.DeviceInfoProvider
import com.heytap.common.iface.HttpDnsHandler
import com.heytap.httpdns.HttpDnsManager
import com.heytap.httpdns.HttpDnsOptions
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.Version
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** Clients built with a HeyConfig that turns HTTP DNS on, against the stand-in DNS server and a loopback site. */
@RunWith(RobolectricTestRunner::class)
class HeyCenterFactoryTest {
    // A name no resolver knows: only HTTP DNS can answer it.
    private val host = "api.sdk.test"
    private val zone: File = File.createTempFile("zone", ".txt").apply { writeText("$host set1 600 127.0.0.1\n") }
    private val standIn = StandInServer(zone = zone).start()
    private val pool = Executors.newSingleThreadExecutor()

    /** Each request's client port and headers. */
    private val seen = CopyOnWriteArrayList<Pair<Int, Map<String, String>>>()
    /**
     * Port 0 picks a free port. The handler records the client's port, which tells connections
     * apart, and the first value of each header.
     */
    private val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            seen += ex.remoteAddress.port to ex.requestHeaders.mapValues { it.value.first() }
            val body = "hello".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun tearDown() {
        site.stop(0)
        standIn.stop()
        pool.shutdownNow()
        zone.delete()
    }

    private fun client(): OkHttpClient {
        // Set before building, so the client's HTTP DNS lookups go to this test's StandInServer.
        System.setProperty("httpdns.server.release", standIn.baseUrl)
        val config = HeyConfig(
            RuntimeEnvironment.getApplication(), LogLevel.LEVEL_NONE, appId = "app1", threadPool = pool,
            httpDnsConfig = HttpDnsOptions(enableHttpDns = true, innerWhiteList = listOf(host))
        )
        // drain lets the setup work that building queued on the pool finish before the client is
        // used.
        return OkHttpClient.Builder().config(config).build().also { drain() }
    }

    /**
     * Each get() waits for everything queued before its empty task, so three rounds also cover
     * follow-up tasks that earlier ones queued.
     */
    private fun drain() = repeat(3) { pool.submit {}.get() }

    /**
     * The URL uses the white-listed host, which only HTTP DNS can resolve, with the loopback
     * site's port.
     */
    private fun get(client: OkHttpClient) = client.newCall(Request.Builder().url("http://$host:${site.address.port}/").build())
        .execute().use { it.body!!.string() }

    @Test
    fun clientHoldsTheCenterAndResolvesWhiteListedHostThroughHttpDns() {
        val client = client()
        val center = client.heyCenter!!
        assertTrue(center.getComponent(HttpDnsHandler::class.java) is HttpDnsManager)
        assertTrue(center.getComponent(DeviceInfoProvider::class.java) is DefaultDeviceInfoProvider)
        assertEquals("hello", get(client))
        val headers = seen.single().second
        // The JDK HttpServer normalizes header names to a leading capital and a lower-case rest,
        // hence User-agent and Route-data.
        assertEquals(Version.userAgent(), headers["User-agent"])
        assertNotNull(headers["Route-data"])
    }

    @Test
    fun ipChangeOfHostEvictsItsPooledConnections() {
        val client = client()
        get(client)
        get(client)
        // The same client port twice means the second request reused the pooled connection.
        assertEquals(seen[0].first, seen[1].first)
        zone.writeText("$host set1 600 127.0.0.1,127.0.0.2\n")
        assertTrue((client.heyCenter!!.getComponent(HttpDnsHandler::class.java) as HttpDnsManager).refreshHost(host))
        get(client)
        assertNotEquals(seen[1].first, seen[2].first)
    }

    @Test
    fun failedIpAtTheRequestPortRefreshesTheHost() {
        val client = client()
        get(client)
        zone.writeText("$host set1 600 127.0.0.5\n")
        val manager = client.heyCenter!!.getComponent(HttpDnsHandler::class.java) as HttpDnsManager
        // The lookup gave no port, so the cache holds the IP's port-0 record and its port-80 copy.
        manager.markIpResult(host, 80, "127.0.0.1", false, "refused")
        // Lets the work that the failure report queued on the pool finish before the cache is
        // read.
        drain()
        // Only the zone's new IP is left for the host.
        assertEquals(setOf("127.0.0.5"), manager.dnsUnionLogic!!.getAddressInfo(host)!!.getIpList().map { it.getIp() }.toSet())
    }
}
