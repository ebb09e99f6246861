/*
 * Runs, in order, the steps a host app takes with the SDK. It starts a StandInServer holding a
 * retry config database and a zone file for one name, plus a loopback HttpServer that replies with
 * the address it was reached on. It then builds a client from a HeyConfig and sends a request that
 * only HTTP DNS can resolve. It waits for retryCount to reach the center's RetryConfig and runs a
 * detection through DetectorManager, printing each result. Both servers are stopped in finally;
 * the AIDL round trip of a download task uses no server and runs afterwards.
 */
package example

import com.heytap.common.LogLevel
import com.heytap.common.iface.HttpDnsHandler
import com.heytap.httpdns.HttpDnsOptions
import com.heytap.nearx.cloudconfig.Fixtures
import com.heytap.nearx.http.detector.DetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.retry.RetryConfig
import com.ss.android.socialbase.downloader.callback.DownloadListener
import com.ss.android.socialbase.downloader.constants.ListenerType
import com.ss.android.socialbase.downloader.exception.DownloadException
import com.ss.android.socialbase.downloader.ipc.RemoteBridge
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.model.DownloadTask
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import standin.StandInServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors

/** What a host does with the SDK, step by step. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The stand-in servers: one config (the retry settings) and one name the DNS server knows.
        val configDir = Files.createTempDirectory("configs").toFile()
        // Writes the retry config, with retryCount set to 2, into the config directory.
        Fixtures.database(File(configDir, "RetryConfigService@1.1"), listOf("retryCount", "2"))
        // The zone file sits beside the config directory and is named after it, so each run's
        // directory gets its own file.
        val zone = File(configDir.parentFile, "zone-${configDir.name}.txt").apply { writeText("$HOST set1 600 127.0.0.1\n") }
        val standIn = StandInServer(configDir, zone).start()
        // Both properties point at the same server and are set before buildClient.
        System.setProperty("httpdns.server.release", standIn.baseUrl)
        System.setProperty("cloudconfig.server.release", standIn.baseUrl)
        val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = "hello from ${ex.localAddress.address.hostAddress}".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val client = buildClient()
            request(client, "http://$HOST:${site.address.port}/")
            readCloudConfig(client)
            detect(client)
        } finally {
            site.stop(0)
            standIn.stop()
        }
        // Runs after the try block, since it needs neither server.
        bridgeDownloadTask()
    }

    /**
     * The single thread that runs the client's setup work; buildClient waits on it.
     */
    private val pool = Executors.newSingleThreadExecutor()

    /** An OkHttpClient whose HeyConfig turns on HTTP DNS, a cloud config product and net detection. */
    private fun buildClient(): OkHttpClient {
        val config = HeyConfig(
            RuntimeEnvironment.getApplication(), LogLevel.LEVEL_WARNING, appId = "example", threadPool = pool,
            httpDnsConfig = HttpDnsOptions(enableHttpDns = true, innerWhiteList = listOf(HOST)),
            cloudProductId = "example-product", enableNetDetect = true
        )
        val client = OkHttpClient.Builder().config(config).build()
        // Waits until the setup tasks queued earlier on the single thread have run, so the
        // components printed below are in place.
        pool.submit {}.get()
        // Prints the simple names of those of the three component types the center holds.
        println("Client built; its center holds ${listOf(HttpDnsHandler::class.java, DetectorManager::class.java,
            RetryConfig::class.java).filter { client.heyCenter!!.getComponent(it) != null }.map { it.simpleName }}")
        return client
    }

    /** A white-listed name only the HTTP DNS server knows, answered by the loopback site. */
    private fun request(client: OkHttpClient, url: String) {
        // Reads the status code and body; use closes the response.
        val body = client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { "${it.code} ${it.body!!.string()}" }
        println("GET $url -> $body")
    }

    /** The retry settings the center's RetryConfig got from the cloud config. */
    private fun readCloudConfig(client: OkHttpClient) {
        val retry = client.heyCenter!!.getComponent(RetryConfig::class.java)!!
        val deadline = System.currentTimeMillis() + 10000
        // Polls every 50 ms because a fetch fills the value asynchronously; after 10 s it prints
        // whatever is there, possibly null.
        while (retry.get("retryCount") == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        println("Cloud config value retryCount = ${retry.get("retryCount")}")
    }

    /** A detection run now through the center's DetectorManager. */
    private fun detect(client: OkHttpClient) {
        val detector = client.heyCenter!!.getComponent(DetectorManager::class.java)!!
        // Asks for the NET_TYPE and NET_PING items for the loopback address and prints what comes
        // back.
        println("Detection of 127.0.0.1: ${detector.detectIps("127.0.0.1", listOf("NET_TYPE", "NET_PING"))}")
    }

    /** Hands a download task with a listener across AIDL and fires an event on the other side. */
    private fun bridgeDownloadTask() {
        val listener = object : DownloadListener {
            override fun onSuccess(info: DownloadInfo) = println("Bridged event: onSuccess for download ${info.id} (${info.name})")
            override fun onPrepare(info: DownloadInfo) {}
            override fun onStart(info: DownloadInfo) {}
            override fun onProgress(info: DownloadInfo) {}
            override fun onPause(info: DownloadInfo) {}
            override fun onFailed(info: DownloadInfo, exception: DownloadException?) {}
            override fun onCanceled(info: DownloadInfo) {}
            override fun onFirstStart(info: DownloadInfo) {}
            override fun onFirstSuccess(info: DownloadInfo) {}
            override fun onRetry(info: DownloadInfo, exception: DownloadException?) {}
            override fun onRetryDelay(info: DownloadInfo, exception: DownloadException?) {}
        }
        // The listener's hashCode serves as its key.
        val task = DownloadTask(DownloadInfo(1, "app.apk")).apply { setSubListener(listener.hashCode(), listener) }
        // Wraps the task and converts it straight back with no Parcel in between, so the call
        // below reaches the listener as a direct call.
        val remoteTask = RemoteBridge.convertTask(RemoteBridge.wrapDownloadTask(task))!!
        // Sub listeners are called on the calling thread, so this prints without idling the main
        // looper.
        remoteTask.getSingleListener(ListenerType.SUB).onSuccess(remoteTask.downloadInfo)
    }

    private companion object {
        const val HOST = "api.example.test"
    }
}
