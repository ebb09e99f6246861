/*
 * Exercises CloudConfigTask and the helpers it wires into a HeyCenter. With a product id, the task
 * registers the detector, the detect listener, the retry config and the request-header hooks; with
 * a blank id, it registers no DetectorManager. CloudConfigHeaderHandler starts an update check
 * only for a response header naming its own product. The error and statistic bridges pass events
 * through to the app's callbacks. A StandInServer over a fresh temporary directory answers the
 * config requests, and its URL is put in a system property before any test body runs.
 */
package com.heytap.okhttp.extension

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.iinterface.IUnexpectedCallback
import com.heytap.ipswitcher.IPSwitcher
import com.heytap.net.api.HttpClient
import com.heytap.net.api.Request
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.DetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.Version
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.retry.RetryConfig
import com.heytap.retry.RetryConfigFactory
import com.heytap.retry.RetryConfigService
import com.heytap.trace.AppTraceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The cloud config task and the hooks it gives the cloud config, against the stand-in config server. */
@RunWith(RobolectricTestRunner::class)
class CloudConfigTaskTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server over a new, empty temporary directory, and tearDown
     * stops it.
     */
    private val standIn = StandInServer(Files.createTempDirectory("configs").toFile()).start()
    private val pool = Executors.newSingleThreadExecutor()

    init {
        // Points the cloud config's release server at this StandInServer; the checkUpdate URL
        // asserted below is built from it.
        System.setProperty("cloudconfig.server.release", standIn.baseUrl)
    }

    @After
    fun tearDown() {
        standIn.stop()
        pool.shutdownNow()
    }

    @Test
    fun taskRegistersDetectorRetryConfigAndHeaderHooks() {
        val listener = object : DetectListener {
            override fun onDetected(domain: String, result: Map<String, String>) {}
        }
        val config = HeyConfig(app, LogLevel.LEVEL_NONE, cloudProductId = "p19", enableNetDetect = true,
            detectListener = listener, threadPool = pool)
        val center = HeyCenterFactory.createCenter(OkHttpClient.Builder(), config)!!
        // Waiting on an empty task on the single-thread pool means the work the factory queued
        // there earlier has finished, so the components exist before the assertions.
        pool.submit {}.get()
        assertNotNull(center.getComponent(DetectorManager::class.java))
        assertSame(listener, center.getComponent(DetectListener::class.java))
        // RetryConfigFactory gives back the same instance for the same product id, so assertSame
        // shows the center holds the p19 one.
        assertSame(RetryConfigFactory.create("p19"), center.getComponent(RetryConfig::class.java))
        // RequestHeaderProvider's header names are hidden (""), so its two entries share one key.
        assertEquals(mapOf("" to Version.userAgent()), center.requestHeaders("http://a.test/"))
    }

    @Test
    fun blankProductIdSkipsWhatNeedsTheCloudConfig() {
        val config = HeyConfig(app, LogLevel.LEVEL_NONE, iPv6Config = IPv6Config(true), appTraceConfig = AppTraceConfig(true),
            enableNetDetect = true)
        val center = HeyCenter(app, Logger(LogLevel.LEVEL_NONE))
        // run() is called directly on this thread, so the assertion needs no wait on a pool.
        CloudConfigTask(config, center, IPSwitcher.create(), Logger(LogLevel.LEVEL_NONE)).run()
        assertNull(center.getComponent(DetectorManager::class.java))
    }

    @Test
    fun headerHandlerNotifiesCloudConfigOfItsProductVersion() {
        val sent = LinkedBlockingQueue<String>()
        // This client forwards to HttpClient.DEFAULT and records each request URL, so the test can
        // see which requests the cloud config sent.
        val cloudConfig = CloudConfig.Builder().setProductId("p21").setHttpClient(object : HttpClient {
            override fun execute(request: Request) = HttpClient.DEFAULT.execute(request).also { sent += request.url }
        }).build(app)
        cloudConfig.create(RetryConfigService::class.java)
        val deadline = System.currentTimeMillis() + 10000
        // Waits up to 10 s for the fetch that create() started, then clears the recorded URLs so
        // that only requests caused by the handler remain.
        while (cloudConfig.isFetching && System.currentTimeMillis() < deadline) Thread.sleep(20)
        sent.clear()
        val handler = CloudConfigHeaderHandler(cloudConfig, HeyCenter(app, Logger(LogLevel.LEVEL_NONE)), "p21")
        // The header value is product:version; a value naming another product leaves the cloud
        // config idle, as the isFetching check shows.
        handler.handleResponseHeader("http://a.test/") { "other:7" }
        assertFalse(cloudConfig.isFetching)
        handler.handleResponseHeader("http://a.test/") { "p21:7" }
        // A value naming p21 at version 7 makes the cloud config send a request to the server's
        // /v2/checkUpdate; poll waits up to 10 s for it.
        assertEquals("${standIn.baseUrl}/v2/checkUpdate", sent.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun errorListenerAndStatisticRecorderReachTheAppsCallbacks() {
        val center = HeyCenter(app, Logger(LogLevel.LEVEL_NONE))
        val errors = mutableListOf<Pair<String, Throwable>>()
        center.regComponent(IUnexpectedCallback::class.java, object : IUnexpectedCallback {
            override fun onUnexpectedException(msg: String, throwable: Throwable) {
                errors += msg to throwable
            }
        })
        val error = IllegalStateException("bad")
        // The error listener hands the message and the same throwable to the IUnexpectedCallback
        // registered in the center.
        CloudConfigErrorListener(center).onUnexpectedException("update failed", error)
        assertEquals(listOf("update failed" to error), errors)

        val events = mutableListOf<List<Any>>()
        val caller = object : HttpStatConfig.StatisticCallback {
            override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String,
                                           map: Map<String, String>) {
                events += listOf(appId, categoryId, eventId, map)
            }
        }
        // The config is built with 100, yet the callback receives 20246 as appId; category, event
        // and map arrive unchanged.
        StatisticEventRecorder(HttpStatConfig(true, 100, caller)).recordCustomEvent(app, "10010", "10011", mapOf("k" to "v"))
        assertEquals(listOf(listOf(20246, "10010", "10011", mapOf("k" to "v"))), events)
    }
}
