/*
 * Tests DetectorManager under Robolectric, with the active network and Wi-Fi state set through
 * shadows. detectIps returns one value per requested key in request order, and detectAsync reports
 * a single run to a DetectListener. shouldSample combines a ratio with a cap, and a
 * DetectorService config served by StandInServer sets the sampling fields. Each manager gets its
 * own single-thread executor and, unless given one, a CloudConfig for product detector-test.
 */
package com.heytap.nearx.http.detector

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.Fixtures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import standin.StandInServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DetectorManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * localOnly defaults to true; the config test passes false so the values load from the server.
     */
    private fun manager(
        localOnly: Boolean = true,
        cloudConfig: CloudConfig = CloudConfig.Builder().setProductId("detector-test").build(context)
    ) = DetectorManager(context, "detector-test", cloudConfig, Executors.newSingleThreadExecutor(), localOnly)

    @Test
    fun detectIpsReadsTheWifiNetwork() {
        // NET_TYPE, NET_CARRIER and WLAN_RSSI are read from this connected Wi-Fi network with RSSI
        // -60.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        val wifi = context.getSystemService(WifiManager::class.java)!!
        wifi.isWifiEnabled = true
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-60) })

        val keys = listOf("NET_TYPE", "NET_CARRIER", "WLAN_RSSI", "MOBILE_ROAMING", "NET_PING")
        val values = manager().detectIps("127.0.0.1", keys)
        // Keys come back in the order requested.
        assertEquals(keys, values.keys.toList())
        assertEquals("181", values["NET_TYPE"])
        assertEquals("wifi", values["NET_CARRIER"])
        assertEquals("-60#3", values["WLAN_RSSI"])
        assertEquals("false", values["MOBILE_ROAMING"])
        // The message argument prints the ping result if it does not start with code 0.
        assertTrue(values["NET_PING"], values["NET_PING"]!!.startsWith("Result(code=0 "))
    }

    @Test
    fun detectAsyncRunsOneDetectionAndTellsTheListener() {
        val manager = manager()
        // A ratio of 100000 always samples, as the sampling test shows.
        manager.sampleRatio = 100000
        val results = LinkedBlockingQueue<Map<String, String>>()
        val listener = object : DetectListener {
            override fun onDetected(domain: String, result: Map<String, String>) {
                results.put(result + ("domain" to domain))
            }
        }
        assertTrue(manager.detectAsync("127.0.0.1", listOf("NET_TYPE", "NET_PING"), listener))
        // Only the first of two calls for the same domain is accepted.
        assertFalse(manager.detectAsync("127.0.0.1", listOf("NET_TYPE"), listener))
        val result = results.poll(30, TimeUnit.SECONDS)!!
        // The result adds TIME_TOTAL to the requested keys.
        assertEquals(setOf("NET_TYPE", "NET_PING", "TIME_TOTAL", "domain"), result.keys)
        assertEquals("127.0.0.1", result["domain"])
    }

    @Test
    fun samplingFollowsRatioAndDailyCap() {
        val manager = manager()
        // Ratio 0 never samples; at 100000 with a cap of 2, the third call is refused, so the cap
        // counts calls across one manager.
        assertFalse(manager.shouldSample(0, 5))
        assertTrue(manager.shouldSample(100000, 2))
        assertTrue(manager.shouldSample(100000, 2))
        assertFalse(manager.shouldSample(100000, 2))
    }

    @Test
    fun serviceConfigSetsTheSampling() {
        val configDir = Files.createTempDirectory("configs").toFile()
        // Each row starts with a key name followed by its values; the first row carries four
        // numbers.
        Fixtures.database(
            File(configDir, "DetectorService@1.1"),
            listOf("retryCount", "100000", "100000", "60000", "1"), listOf("intervalMs", "3"), listOf("timeoutMs", "5000")
        )
        val server = StandInServer(configDir).start()
        try {
            System.setProperty("cloudconfig.server.release", server.baseUrl)
            val cloudConfig = CloudConfig.Builder().setProductId("detector-test").build(context)
            val loaded = manager(false, cloudConfig)
            val deadline = System.currentTimeMillis() + 10000
            // Loading is asynchronous, so the test polls up to 10 seconds for updatePeriod to
            // reach 5000.
            while (loaded.updatePeriod != 5000 && System.currentTimeMillis() < deadline) Thread.sleep(10)
            // The remote config gives updatePeriod 5000, maxRecordsNum 3 and sampleRatio 100000
            // from the rows.
            assertEquals(listOf(5000, 3, 100000), listOf(loaded.updatePeriod, loaded.maxRecordsNum, loaded.sampleRatio))

            // Local-only: each check takes the first row's ratio, period and daily cap of 1.
            val local = manager(true, cloudConfig)
            val check = DetectorFactory.PeriodicCheck(DetectorFactory(local))
            assertTrue(check())
            assertEquals(listOf(60000, 1, 100000), listOf(local.updatePeriod, local.maxRecordsNum, local.sampleRatio))
            // The first check used up the cap of 1, so the second returns false.
            assertFalse(check())
        } finally {
            server.stop()
        }
    }
}
